package com.garletia.anypoint.tests.scheduler.observer;

/**
 * Told of what an ObservableScheduledExecutorService is asked to do.
 */
public interface ExecutorObserver {

  void scheduled(ScheduledTask task);

  default void shutdown() {
  }
}
