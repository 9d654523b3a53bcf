/*
 * Routes tasks to one of five single-thread executors. Tasks in one group run one at a time in the
 * order posted, while the groups proceed independently of each other. The conditional methods test
 * their condition on the executor thread when the task runs, not when it is posted.
 */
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

    private final ExecutorService channelSwitchExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService pressExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService releaseExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService heartbeatExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService emergencyExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set while a postOnce task is queued or running; only postOnce and its heartbeat task touch
     * it.
     */
    private final AtomicBoolean pendingFlag = new AtomicBoolean();

    void executeIfTrueOnChannelSwitch(BooleanSupplier condition, Runnable action) {
        channelSwitchExecutor.execute(() -> {
            if (condition.getAsBoolean()) action.run();
        });
    }

    void executeIfTrueOnPress(BooleanSupplier condition, Runnable action) {
        pressExecutor.execute(() -> {
            if (condition.getAsBoolean()) action.run();
        });
    }

    void executeIfTrueOnEmergency(BooleanSupplier condition, Runnable action) {
        emergencyExecutor.execute(() -> {
            if (condition.getAsBoolean()) action.run();
        });
    }

    void executeOnRelease(Runnable action) {
        releaseExecutor.execute(action);
    }

    void postOnce(Runnable action) {
        // compareAndSet lets exactly one caller win, so calls made while a task is pending are
        // dropped, not queued.
        if (!pendingFlag.compareAndSet(false, true)) return;
        heartbeatExecutor.execute(() -> {
            try {
                action.run();
            } finally {
                // Cleared in finally so an action that throws does not block later posts.
                pendingFlag.set(false);
            }
        });
    }

    @Override
    public void close() {
        // shutdownNow interrupts running tasks and discards queued ones; later execute calls throw
        // RejectedExecutionException.
        channelSwitchExecutor.shutdownNow();
        pressExecutor.shutdownNow();
        releaseExecutor.shutdownNow();
        heartbeatExecutor.shutdownNow();
        emergencyExecutor.shutdownNow();
    }
}
