package com.garletia.anypoint.backoff.state;

import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;
import com.garletia.anypoint.backoff.session.BackoffBarrier;

/**
 * A run that ended with an error. Under fast recovery it counts up whatever comes next; otherwise it moves as a
 * backing-off step of the same number.
 */
public class Error extends BackingOff {

  public Error(BackoffConfiguration configuration, BackoffBarrier barrier, int steps) {
    super(configuration, barrier, steps);
  }

  @Override
  protected State failure() {
    return configuration.fastRecovery() ? new Error(configuration, barrier, steps + 1) : super.failure();
  }

  @Override
  protected State success() {
    return configuration.fastRecovery() ? new Error(configuration, barrier, steps + 1) : super.success();
  }
}
