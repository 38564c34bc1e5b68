package com.garletia.anypoint.backoff.scheduler.runnable;

import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;
import com.garletia.anypoint.backoff.session.BackoffBarrier;
import com.garletia.anypoint.backoff.session.SessionMetadata;
import com.garletia.anypoint.backoff.state.Error;
import com.garletia.anypoint.backoff.state.Stable;
import com.garletia.anypoint.backoff.state.State;
import com.garletia.mule.runtime.gw.api.time.period.Period;

/**
 * A task whose runs move it through the backoff states. After each run, whoever scheduled it takes its next step.
 */
public abstract class BackoffRunnable implements Runnable {

  private final BackoffConfiguration configuration;
  private volatile State state;
  private volatile Runnable nextStep = () -> {};

  public BackoffRunnable(BackoffConfiguration configuration, BackoffBarrier barrier) {
    this.configuration = configuration;
    this.state = new Stable(configuration, barrier);
  }

  protected abstract SessionMetadata execute();

  @Override
  public void run() {
    state = state.next(execute());
    nextStep.run();
  }

  /**
   * Sets what runs after each run: the scheduler's next step.
   */
  public void then(Runnable nextStep) {
    this.nextStep = nextStep;
  }

  public Period delay() {
    return state.delay();
  }

  public BackoffConfiguration configuration() {
    return configuration;
  }

  /**
   * The action runs on {@link Outcome#go()} only when the last run left this runnable stable.
   */
  public Outcome otherwise(Runnable action) {
    return new Outcome(action);
  }

  /**
   * One action for each outcome of the last run: stable, unstable (backing off or on) and error.
   */
  public class Outcome {

    private final Runnable stable;
    private Runnable unstable = () -> {};
    private Runnable error = () -> {};

    private Outcome(Runnable stable) {
      this.stable = stable;
    }

    public Outcome unstable(Runnable action) {
      this.unstable = action;
      return this;
    }

    public Outcome error(Runnable action) {
      this.error = action;
      return this;
    }

    public void go() {
      State last = state;
      (last instanceof Stable ? stable : last instanceof Error ? error : unstable).run();
    }
  }
}
