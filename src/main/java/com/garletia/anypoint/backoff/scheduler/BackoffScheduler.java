package com.garletia.anypoint.backoff.scheduler;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.garletia.anypoint.backoff.scheduler.configuration.SchedulingConfiguration;
import com.garletia.anypoint.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.mule.runtime.gw.api.time.period.Period;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs backoff runnables on an executor, each run after the delay that the runnable's state asks for.
 */
public class BackoffScheduler {

  private final ScheduledExecutorService executor;

  public BackoffScheduler(ScheduledExecutorService executor) {
    this.executor = executor;
  }

  /**
   * Runs the runnable after the configuration's delay and retries it after its own delay while it backs off or on; a
   * stable or error outcome ends it.
   */
  public void schedule(BackoffRunnable runnable, SchedulingConfiguration configuration) {
    runnable.then(() -> runnable.otherwise(() -> {}).unstable(() -> run(runnable, runnable.delay())).go());
    run(runnable, configuration.delay());
  }

  /**
   * Polls the runnable: after the configuration's delay, then at its frequency while it is stable or its backoff is
   * disabled, else after its own delay.
   */
  public void scheduleWithFixedDelay(BackoffRunnable runnable, SchedulingConfiguration configuration) {
    Runnable regularly = () -> run(runnable, configuration.frequency());
    Runnable backingOff = runnable.configuration().enabled() ? () -> run(runnable, runnable.delay()) : regularly;
    runnable.then(() -> runnable.otherwise(regularly).unstable(backingOff).error(backingOff).go());
    run(runnable, configuration.delay());
  }

  public void dispose() {
    executor.shutdown();
  }

  private void run(BackoffRunnable runnable, Period delay) {
    executor.schedule(runnable, delay.inMillis(), MILLISECONDS);
  }
}
