package com.garletia.anypoint.backoff.scheduler.configuration;

import com.garletia.mule.runtime.gw.api.time.period.Period;

/**
 * A one-shot run retried with backoff until it is stable: it has no frequency.
 */
public class FastRecoveryConfiguration extends SchedulingConfiguration {

  FastRecoveryConfiguration(Period delay) {
    super(delay, Period.millis(0));
  }
}
