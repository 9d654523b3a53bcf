/*
 * Runs submitted tasks one at a time on the given executor. submit overwrites a single pending
 * slot, and one drain loop takes and runs tasks until that slot is empty.
 */
package com.evsaria.telsiz;

import java.util.concurrent.Executor;

/**
 * Aynı anda yalnızca bir görev çalıştıran ve en güncel bekleyen isteği koruyan sıralayıcı.
 */
final class SerialRunner {
    private final Executor executor;
    private Runnable pending;
    private boolean running;

    SerialRunner(Executor executor) { this.executor = executor; }

    synchronized void submit(Runnable task) {
        // Latest wins: submitting B and then C while A runs leaves only C to run after A.
        pending = task;
        scheduleDrain();
    }

    synchronized void clear() { pending = null; }

    private void scheduleDrain() {
        if (running || pending == null) return;
        running = true;
        try {
            executor.execute(this::drain);
        } catch (RuntimeException e) {
            // A rejected execute clears the state, so a later submit can schedule again.
            running = false;
            pending = null;
            throw e;
        }
    }

    private void drain() {
        try {
            while (true) {
                final Runnable next;
                synchronized (this) {
                    next = pending;
                    pending = null;
                }
                if (next == null) return;
                next.run();
            }
        } finally {
            synchronized (this) {
                running = false;
                // This also runs after a task throws, so draining restarts for any task still
                // pending.
                scheduleDrain();
            }
        }
    }
}
