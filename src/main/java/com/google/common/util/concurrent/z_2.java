package com.google.common.util.concurrent;

public final class z_2 extends AbstractFuture.TrustedFuture<Object> {
    /**
     * The constructor is private, so instances only come from I().
     */
    private z_2() {
    }

    public static z_2 I() {
        return new z_2();
    }

    @Override
    public boolean set(Object value) {
        return super.set(value);
    }

    @Override
    public boolean setException(Throwable th) {
        return super.setException(th);
    }

    @Override
    public boolean setFuture(ListenableFuture<?> future) {
        return super.setFuture(future);
    }
}
