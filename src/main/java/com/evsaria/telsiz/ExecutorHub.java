package com.evsaria.telsiz;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Five single-thread executors for separate task groups; postOnce drops a
 * task while an earlier one posted through it is still pending.
 */
final class ExecutorHub implements AutoCloseable {

    /**
     * Each executor runs its tasks one at a time in submission order, with no ordering between
     * executors.
     */
    private final ExecutorService firstExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService secondExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService thirdExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService fourthExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService fifthExecutor = Executors.newSingleThreadExecutor();
    private final AtomicBoolean pendingFlag = new AtomicBoolean();

    /**
     * The condition is checked on the executor thread at run time, not when the task is posted.
     */
    void executeIfTrueOnFirst(BooleanSupplier condition, Runnable action) {
        firstExecutor.execute(() -> {
            if (condition.getAsBoolean()) action.run();
        });
    }

    void executeIfTrueOnSecond(BooleanSupplier condition, Runnable action) {
        secondExecutor.execute(() -> {
            if (condition.getAsBoolean()) action.run();
        });
    }

    void executeIfTrueOnFifth(BooleanSupplier condition, Runnable action) {
        fifthExecutor.execute(() -> {
            if (condition.getAsBoolean()) action.run();
        });
    }

    void executeOnThird(Runnable action) {
        thirdExecutor.execute(action);
    }

    void postOnce(Runnable action) {
        // While a posted task is pending or running, further calls are dropped, not queued.
        if (!pendingFlag.compareAndSet(false, true)) return;
        fourthExecutor.execute(() -> {
            try {
                action.run();
            } finally {
                pendingFlag.set(false);
            }
        });
    }

    @Override
    public void close() {
        // shutdownNow drops queued tasks and interrupts running ones; any later execute is
        // rejected.
        firstExecutor.shutdownNow();
        secondExecutor.shutdownNow();
        thirdExecutor.shutdownNow();
        fourthExecutor.shutdownNow();
        fifthExecutor.shutdownNow();
    }
}
