/*
 * Pairs a first-run delay with a repeat frequency. It is built through two factory methods, one of
 * which yields the frequency-less fast-recovery subtype.
 */
package com.garletia.anypoint.backoff.scheduler.configuration;

import com.garletia.mule.runtime.gw.api.time.period.Period;

import java.util.Objects;

/**
 * When a task first runs (delay) and how often it runs again while stable (frequency).
 */
public class SchedulingConfiguration {

  private final Period delay;
  private final Period frequency;

  protected SchedulingConfiguration(Period delay, Period frequency) {
    this.delay = delay;
    this.frequency = frequency;
  }

  /**
   * A one-shot run, retried with backoff until it is stable.
   */
  public static SchedulingConfiguration configuration(Period delay) {
    // The result is the subtype, whose frequency is always zero milliseconds.
    return new FastRecoveryConfiguration(delay);
  }

  public static SchedulingConfiguration configuration(Period delay, Period frequency) {
    return new SchedulingConfiguration(delay, frequency);
  }

  public Period delay() {
    return delay;
  }

  public Period frequency() {
    return frequency;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The class check keeps subtypes apart. A FastRecoveryConfiguration and a plain configuration
    // with the same delay and zero frequency, as configuration(delay, Period.millis(0)) makes, are
    // not equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SchedulingConfiguration that = (SchedulingConfiguration) o;
    return delay.equals(that.delay) && frequency.equals(that.frequency);
  }

  @Override
  public int hashCode() {
    return Objects.hash(delay, frequency);
  }

  @Override
  public String toString() {
    // The simple name of the runtime class shows which of the two kinds this is.
    return getClass().getSimpleName() + "{delay=" + delay + ", frequency=" + frequency + "}";
  }
}
