package com.google.common.util.concurrent;

abstract class y_2 {
    static boolean a(java.lang.Throwable throwable, java.lang.Class<?> cls) {
        return cls.isInstance(throwable);
    }

    /**
     * Sets the interrupt flag again after an InterruptedException, so code further up the thread
     * can still see the interruption.
     */
    static void b(java.lang.Throwable th) {
        com.google.common.base.Preconditions.checkNotNull(th);
        if (th instanceof java.lang.InterruptedException) {
            java.lang.Thread.currentThread().interrupt();
        }
    }
}
