package com.garletia.anypoint.tests.scheduler.observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Records every scheduled task in order, and whether the executor was shut down.
 */
public class RunnableLoggerObserver implements ExecutorObserver {

  private final List<ScheduledTask> scheduledTasks = new ArrayList<>();
  private boolean shutdown;

  @Override
  public void scheduled(ScheduledTask task) {
    scheduledTasks.add(task);
  }

  @Override
  public void shutdown() {
    shutdown = true;
  }

  public List<ScheduledTask> scheduledTasks() {
    return scheduledTasks;
  }

  public boolean isShutdown() {
    return shutdown;
  }
}
