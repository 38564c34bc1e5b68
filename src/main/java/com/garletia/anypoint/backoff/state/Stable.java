/*
 * The resting state, with step 0 and zero delay.
 */
package com.garletia.anypoint.backoff.state;

import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;
import com.garletia.anypoint.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.api.time.period.Period;

public class Stable extends State {

  public Stable(BackoffConfiguration configuration, BackoffBarrier barrier) {
    super(configuration, barrier, 0, Period.seconds(0));
  }

  @Override
  protected State failure() {
    return backingOff(1);
  }

  @Override
  protected State success() {
    // Stays the same instance, so repeated successes make no new state and log nothing.
    return this;
  }
}
