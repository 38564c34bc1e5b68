package com.garletia.anypoint.backoff.scheduler.factory;

import com.garletia.anypoint.backoff.scheduler.BackoffScheduler;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Makes each scheduler on the executor it is handed.
 */
public class VariableExecutorBackoffSchedulerFactory implements BackoffSchedulerFactory {

  @Override
  public BackoffScheduler create(ScheduledExecutorService executorService) {
    return new BackoffScheduler(executorService);
  }
}
