/*
 * Queues runnables per key and runs the head of each queue through the backoff scheduler until it
 * settles. scheduleRetry appends to the key's list and schedules only when that list was empty.
 * After each run, afterRun on the executor thread removes the head on a stable or error outcome
 * and schedules the next, or drops the key. The map and scheduler are guarded by the instance
 * lock, including from the executor thread.
 */
package com.garletia.anypoint.retry;

import static com.garletia.anypoint.backoff.scheduler.configuration.SchedulingConfiguration.configuration;
import static java.lang.System.identityHashCode;
import static java.util.Collections.emptyList;

import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;
import com.garletia.anypoint.backoff.scheduler.BackoffScheduler;
import com.garletia.anypoint.backoff.scheduler.configuration.SchedulingConfiguration;
import com.garletia.anypoint.backoff.scheduler.factory.BackoffSchedulerFactory;
import com.garletia.anypoint.retry.exception.RunnableRetrierException;
import com.garletia.anypoint.retry.runnable.RetrierRunnable;
import com.garletia.mule.runtime.gw.api.time.period.Period;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the runnables of each key in order, one at a time, retrying each with backoff until it succeeds. The
 * scheduler is made on the first scheduling and disposed once no key is left.
 */
public class BackoffRunnableRetrier<K> implements RunnableRetrier<K> {

  private static final Logger LOGGER = LoggerFactory.getLogger(BackoffRunnableRetrier.class);

  private final String threadName;
  private final BackoffSchedulerFactory schedulerFactory;
  private final SchedulingConfiguration schedulingConfiguration;
  private final Supplier<BackoffConfiguration> configurationSupplier;
  private final boolean retryUntilNewSchedule;
  // The runnables of each key in order; the first one is running.
  private final Map<K, List<Runnable>> runnables = new HashMap<>();
  /**
   * Null until the first scheduleRetry and again after dispose; a later scheduleRetry makes a new
   * one.
   */
  private BackoffScheduler scheduler;

  private BackoffRunnableRetrier(Builder builder) {
    this.threadName = builder.threadName;
    this.schedulerFactory = builder.schedulerFactory;
    this.schedulingConfiguration = builder.schedulingConfiguration;
    this.configurationSupplier = builder.configurationSupplier;
    this.retryUntilNewSchedule = builder.retryUntilNewSchedule;
  }

  public static SchedulingConfiguration delayInitialScheduling(int seconds) {
    // A plain configuration with zero frequency. BackoffScheduler.schedule reads only its delay
    // and takes later delays from the runnable's state.
    return configuration(Period.seconds(seconds), Period.millis(0));
  }

  public static SchedulingConfiguration zeroDelayOnScheduling() {
    return delayInitialScheduling(0);
  }

  @Override
  public synchronized RunnableRetrier<K> scheduleRetry(K key, Runnable runnable) {
    if (scheduler == null) {
      // With one thread, runs of all keys take turns, and afterRun for one key never overlaps
      // another run.
      ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, task -> new Thread(task, threadName));
      // A dispose drops the retries still waiting.
      executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
      scheduler = schedulerFactory.create(executor);
      LOGGER.trace("BackoffScheduler {} created using factory {}. Thread pool will be {}.", identityHashCode(scheduler),
                   schedulerFactory.getClass().getSimpleName(), threadName);
    }
    // The list's size tells whether a runnable of this key is in flight. Only a list of one is
    // scheduled now; later entries wait for next.
    List<Runnable> keyRunnables = runnables.computeIfAbsent(key, k -> new ArrayList<>());
    keyRunnables.add(runnable);
    if (keyRunnables.size() > 1) {
      LOGGER.trace("There is a runnable running for key {}. Runnable {} will be queued.", key, identityHashCode(runnable));
    } else {
      schedule(key, runnable);
    }
    return this;
  }

  @Override
  public synchronized void dispose() {
    if (scheduler != null) {
      LOGGER.trace("Disposing BackoffScheduler {}", identityHashCode(scheduler));
      scheduler.dispose();
      scheduler = null;
      // With the map cleared, afterRun calls from old runs find no list and return.
      runnables.clear();
    }
  }

  private void schedule(K key, Runnable runnable) {
    // Captured so afterRun can tell a run of this scheduler from one that outlived a dispose and a
    // new scheduler.
    BackoffScheduler runScheduler = scheduler;
    // Each runnable gets a fresh configuration and so a fresh Stable state, because the supplier
    // runs on every schedule.
    RetrierRunnable retrierRunnable = new RetrierRunnable(configurationSupplier.get(), runnable, () -> superseded(key),
                                                          ran -> afterRun(key, runnable, ran, runScheduler));
    LOGGER.trace("Scheduling runnable {} in BackoffRunnable {} with configuration {}.", identityHashCode(runnable),
                 retrierRunnable, schedulingConfiguration);
    scheduler.schedule(retrierRunnable, schedulingConfiguration);
  }

  /**
   * Runs on the executor thread from the barrier during a run, hence the lock. It is true only
   * when the flag is set and a later runnable waits for the key.
   */
  private synchronized boolean superseded(K key) {
    return retryUntilNewSchedule && runnables.getOrDefault(key, emptyList()).size() > 1;
  }

  private synchronized void afterRun(K key, Runnable runnable, RetrierRunnable retrierRunnable,
                                     BackoffScheduler runScheduler) {
    List<Runnable> keyRunnables = runnables.get(key);
    // Also skips a run whose key was cleared or whose runnable is no longer the head.
    if (scheduler != runScheduler || keyRunnables == null || keyRunnables.get(0) != runnable) {
      // A run that outlived a dispose.
      return;
    }
    // Under fast recovery, one success makes the state Stable, so the head is removed and the next
    // is scheduled. An unstable outcome only logs, because BackoffScheduler's own step already
    // rescheduled it earlier in the same run. An Error drops it.
    retrierRunnable.otherwise(() -> {
      LOGGER.trace("BackoffRunnable {} is now stable, it will be removed. Inner runnable {} has been dropped.",
                   retrierRunnable, identityHashCode(runnable));
      next(key, keyRunnables);
    }).unstable(() -> LOGGER.trace("BackoffRunnable {} remains unstable, it will be retried with configuration {}.",
                                   retrierRunnable, configuration(retrierRunnable.delay())))
        .error(() -> {
          LOGGER.trace("BackoffRunnable {} finished with error, it will be dropped and removed from the queue.",
                       retrierRunnable);
          next(key, keyRunnables);
        }).go();
  }

  private void next(K key, List<Runnable> keyRunnables) {
    // Runs under the caller's lock; index 0 is the head that just finished.
    keyRunnables.remove(0);
    if (!keyRunnables.isEmpty()) {
      schedule(key, keyRunnables.get(0));
    } else {
      runnables.remove(key);
      if (runnables.isEmpty()) {
        // Called on the executor thread: shutdown lets this run finish, delayed tasks are dropped
        // by the policy set at creation, and the reentrant lock admits the synchronized dispose.
        dispose();
      }
    }
  }

  public static class Builder {

    private final String threadName;
    private BackoffSchedulerFactory schedulerFactory;
    private SchedulingConfiguration schedulingConfiguration;
    private Supplier<BackoffConfiguration> configurationSupplier;
    private boolean retryUntilNewSchedule;

    /**
     * A plain Runnable reports no status code, so the outages' status codes take no part in its retries.
     */
    public Builder(String threadName, List<Integer> outagesStatusCodes, boolean backoffEnabled) {
      this.threadName = threadName;
      // By default, each call builds a new fast-recovery configuration with the given enabled flag
      // and default steps.
      this.configurationSupplier = () -> new BackoffConfiguration.Builder(backoffEnabled).fastRecovery().build();
    }

    /**
     * Must be set before the first scheduleRetry, which calls this factory.
     */
    public Builder scheduler(BackoffSchedulerFactory schedulerFactory, SchedulingConfiguration schedulingConfiguration) {
      this.schedulerFactory = schedulerFactory;
      this.schedulingConfiguration = schedulingConfiguration;
      return this;
    }

    /**
     * Every configuration it supplies needs fast recovery, but build checks only one sample.
     */
    public Builder configurationSupplier(Supplier<BackoffConfiguration> configurationSupplier) {
      this.configurationSupplier = configurationSupplier;
      return this;
    }

    /**
     * A failed runnable is not retried once a newer one waits for its key: it is dropped for the newer one.
     */
    public Builder retryUntilNewSchedule() {
      this.retryUntilNewSchedule = true;
      return this;
    }

    public <K> BackoffRunnableRetrier<K> build() {
      // Calls the supplier once just for this check; schedule calls it again for every runnable.
      if (!configurationSupplier.get().fastRecovery()) {
        throw new RunnableRetrierException("Backoff configuration should be one of fast recovery.");
      }
      return new BackoffRunnableRetrier<>(this);
    }
  }
}
