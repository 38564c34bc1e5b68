/*
 * Builds a BackoffScheduler that runs its work on the executor it is given.
 */
package com.garletia.anypoint.backoff.scheduler.factory;

import com.garletia.anypoint.backoff.scheduler.BackoffScheduler;

import java.util.concurrent.ScheduledExecutorService;

public interface BackoffSchedulerFactory {

  BackoffScheduler create(ScheduledExecutorService executorService);
}
