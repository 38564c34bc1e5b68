/*
 * Base of the backoff state machine. next judges a run's session through the barrier and picks the
 * successor. Subclasses supply the successor through failure and success, built with the logging
 * helpers backingOff and backingOn.
 */
package com.garletia.anypoint.backoff.state;

import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;
import com.garletia.anypoint.backoff.session.BackoffBarrier;
import com.garletia.anypoint.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.api.time.period.Period;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A step of the backoff state machine. Its delay is worked out once, when it is made, so a random dispersion gives
 * one value per step. States are equal when they are of the same type and step.
 */
public abstract class State {

  private static final Logger LOGGER = LoggerFactory.getLogger(State.class);

  protected final BackoffConfiguration configuration;
  protected final BackoffBarrier barrier;
  protected final int steps;
  private final Period delay;

  protected State(BackoffConfiguration configuration, BackoffBarrier barrier, int steps, Period delay) {
    this.configuration = configuration;
    this.barrier = barrier;
    this.steps = steps;
    this.delay = delay;
  }

  public State next(SessionMetadata sessionMetadata) {
    // Error is checked first, so a run that is both an error and a failure becomes an Error one
    // step higher, whatever the current state.
    if (barrier.gotError(sessionMetadata)) {
      return new Error(configuration, barrier, steps + 1);
    }
    return barrier.shouldBackoff(sessionMetadata, configuration) ? failure() : success();
  }

  public Period delay() {
    return delay;
  }

  protected abstract State failure();

  protected abstract State success();

  protected State backingOff(int steps) {
    return applying("backoff", new BackingOff(configuration, barrier, steps));
  }

  protected State backingOn(int steps) {
    // Step 0 ends backing on: it yields Stable directly, without logging a step.
    return steps == 0 ? new Stable(configuration, barrier) : applying("backon", new BackingOn(configuration, barrier, steps));
  }

  private static State applying(String status, State state) {
    // Logs at debug level the step number and the delay already fixed when the state was made.
    LOGGER.debug("Applying {} step #{}: delaying polling for {} seconds.", status, state.steps, state.delay.inSeconds());
    return state;
  }

  @Override
  public boolean equals(Object o) {
    // Equality ignores configuration, barrier and delay, so two BackingOff step-3 states with
    // different random delays are equal.
    return o != null && getClass() == o.getClass() && steps == ((State) o).steps;
  }

  @Override
  public int hashCode() {
    return 31 * getClass().hashCode() + steps;
  }
}
