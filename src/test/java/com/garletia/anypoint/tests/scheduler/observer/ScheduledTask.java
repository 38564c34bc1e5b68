/*
 * Holds what one schedule call was given, so that observers can run the runnable and tests can
 * compare recorded tasks by value.
 */
package com.garletia.anypoint.tests.scheduler.observer;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class ScheduledTask {

  private final Runnable runnable;
  private final long delay;
  private final long period;
  private final TimeUnit unit;

  public ScheduledTask(Runnable runnable, long delay, long period, TimeUnit unit) {
    this.runnable = runnable;
    this.delay = delay;
    this.period = period;
    this.unit = unit;
  }

  public Runnable runnable() {
    return runnable;
  }

  public long delay() {
    return delay;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ScheduledTask)) {
      return false;
    }
    ScheduledTask that = (ScheduledTask) o;
    // The runnable is compared by identity, not equals, so two tasks match only when they wrap the
    // very same Runnable instance with the same delay, period and unit.
    return runnable == that.runnable && delay == that.delay && period == that.period && unit == that.unit;
  }

  @Override
  public int hashCode() {
    return Objects.hash(runnable, delay, period, unit);
  }

  @Override
  public String toString() {
    return "ScheduledTask{runnable=" + runnable + ", delay=" + delay + ", period=" + period + ", unit=" + unit + "}";
  }
}
