package com.google.common.util.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Adds one method taking a task and the executor to run it on.
 */
public interface s_2<V> extends Future<V> {
    void a(Runnable runnable, Executor executor);
}
