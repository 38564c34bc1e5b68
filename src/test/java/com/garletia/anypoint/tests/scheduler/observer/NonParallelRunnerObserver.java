package com.garletia.anypoint.tests.scheduler.observer;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Runs each task as it is scheduled, one at a time: a task scheduled during a run waits until that run ends.
 */
public class NonParallelRunnerObserver implements ExecutorObserver {

  private final Queue<ScheduledTask> pending = new ArrayDeque<>();
  private boolean running;

  @Override
  public void scheduled(ScheduledTask task) {
    pending.add(task);
    if (!running) {
      running = true;
      while (!pending.isEmpty()) {
        pending.poll().runnable().run();
      }
      running = false;
    }
  }
}
