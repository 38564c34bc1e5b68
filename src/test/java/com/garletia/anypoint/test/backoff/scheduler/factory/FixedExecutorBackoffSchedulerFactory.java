/*
 * A scheduler factory for tests that ties every BackoffScheduler it creates to the executor given
 * to its constructor.
 */
package com.garletia.anypoint.test.backoff.scheduler.factory;

import com.garletia.anypoint.backoff.scheduler.BackoffScheduler;
import com.garletia.anypoint.backoff.scheduler.factory.BackoffSchedulerFactory;

import java.util.concurrent.ScheduledExecutorService;

public class FixedExecutorBackoffSchedulerFactory implements BackoffSchedulerFactory {

  private final ScheduledExecutorService executorService;

  public FixedExecutorBackoffSchedulerFactory(ScheduledExecutorService executorService)
  {
    this.executorService = executorService;
  }


  /**
   * The executor argument is ignored, so each scheduler made here shares the stored executor.
   */
  public BackoffScheduler create(ScheduledExecutorService executorService) {
    return new BackoffScheduler(this.executorService);
  }
}
