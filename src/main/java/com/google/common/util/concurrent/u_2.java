package com.google.common.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Narrows submit so a Callable yields an s_2 rather than a plain Future.
 */
public interface u_2 extends ExecutorService, AutoCloseable {
    <T> s_2<T> submit(Callable<T> callable);
}
