package com.google.common.util.concurrent;

public final class z_2 extends b_2.j_2 {
    /**
     * The constructor is private, so instances only come from I().
     */
    private z_2() {
    }

    public static z_2 I() {
        return new z_2();
    }

    @Override
    public boolean E(Object value) {
        return super.E(value);
    }

    @Override
    public boolean F(Throwable th) {
        return super.F(th);
    }

    @Override
    public boolean G(s_2 future) {
        return super.G(future);
    }
}
