/*
 * A backing-on step that counts down toward Stable, using the backon function for its delay.
 */
package com.garletia.anypoint.backoff.state;

import static java.lang.Math.min;

import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;
import com.garletia.anypoint.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.api.time.period.Period;

public class BackingOn extends State {

  public BackingOn(BackoffConfiguration configuration, BackoffBarrier barrier, int steps) {
    super(configuration, barrier, steps, Period.seconds(configuration.backon().apply(steps)));
  }

  @Override
  protected State failure() {
    // A failure returns to backing off at the same step number, capped at backoffSteps.
    return backingOff(min(steps, configuration.backoffSteps()));
  }

  @Override
  protected State success() {
    // Step 1 gives step 0, which backingOn turns into Stable.
    return backingOn(min(steps - 1, configuration.backonSteps()));
  }
}
