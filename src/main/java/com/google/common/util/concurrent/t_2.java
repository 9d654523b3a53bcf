package com.google.common.util.concurrent;

import java.util.concurrent.ScheduledFuture;

/**
 * Combines the scheduled-future contract with the extra method of s_2.
 */
public interface t_2<V> extends ScheduledFuture<V>, s_2<V> {
}
