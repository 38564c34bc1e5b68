package com.garletia.anypoint.retry;

/**
 * Runs tasks per key until they succeed, one task of a key at a time.
 */
public interface RunnableRetrier<K> {

  RunnableRetrier<K> scheduleRetry(K key, Runnable runnable);

  void dispose();
}
