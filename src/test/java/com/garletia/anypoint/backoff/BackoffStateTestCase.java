/*
 * Checks one transition at a time of the backoff state machine (Stable, BackingOff, BackingOn,
 * Error): a state is built with a barrier outcome and a step count, next() is called, and the
 * result is compared with an expected state. The barrier's gotError answer (crashes) leads to
 * Error whatever shouldBackoff says. Otherwise a failure moves toward or deeper into backing off,
 * and a success moves down through backon toward Stable. Expected states are always built with a
 * fresh succeeds() barrier, and FakeMetadataProcessor has no equals, so these assertions pass only
 * if State equality does not depend on barrier identity. States read the configuration field when
 * they are built, so tests that replace it do so first.
 */
package com.garletia.anypoint.backoff;

import static java.util.function.Function.identity;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;

import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;
import com.garletia.anypoint.backoff.session.BackoffBarrier;
import com.garletia.anypoint.backoff.session.SessionMetadata;
import com.garletia.anypoint.backoff.state.BackingOff;
import com.garletia.anypoint.backoff.state.BackingOn;
import com.garletia.anypoint.backoff.state.Stable;
import com.garletia.anypoint.backoff.state.State;
import com.garletia.mule.runtime.gw.api.time.period.Period;

import org.junit.Before;
import org.junit.Test;

public class BackoffStateTestCase {

  private BackoffConfiguration configuration;
  /**
   * A Mockito mock that returns default values; FakeMetadataProcessor ignores it.
   */
  private SessionMetadata sessionMetadata;

  @Before
  public void before() {
    sessionMetadata = mock(SessionMetadata.class);
    // Both step limits are Integer.MAX_VALUE, so step counts are effectively unlimited unless a
    // test replaces the configuration.
    configuration = new TestBackoffConfiguration();
  }

  @Test
  public void remainNoBacking() {
    assertThat(stable(succeeds()).next(sessionMetadata), is(stable(succeeds())));
  }

  @Test
  public void looseNoBacking() {
    assertThat(stable(fails()).next(sessionMetadata), is(off(succeeds(), 1)));
  }

  @Test
  public void returnToNoBacking() {
    assertThat(on(succeeds(), 1).next(sessionMetadata), is(stable(succeeds())));
    assertThat(off(succeeds(), 1).next(sessionMetadata), is(stable(succeeds())));
  }

  @Test
  public void changeFromOffToOn() {
    // With success, off step 12 drops to on step 11: leaving backoff starts backon one step lower.
    assertThat(off(succeeds(), 12).next(sessionMetadata), is(on(succeeds(), 11)));
  }

  @Test
  public void changeFromOffToOnWithOverflowSteps() {
    configuration = new TestBackoffConfiguration(5, 12312);
    // The backon limit is 5, so the 11 that would follow from off step 12 is capped at 5.
    assertThat(off(succeeds(), 12).next(sessionMetadata), is(on(succeeds(), 5)));
  }

  @Test
  public void remainBackingOff() {
    assertThat(off(fails(), 23).next(sessionMetadata), is(off(succeeds(), 24)));
  }

  @Test
  public void remainBackingOffWithOverflowState() {
    configuration = new TestBackoffConfiguration(5, 10);
    // The backoff limit is 10, so a failure at step 10 stays at step 10 instead of reaching 11.
    assertThat(off(fails(), 10).next(sessionMetadata), is(off(succeeds(), 10)));
  }

  @Test
  public void remainBackingOn() {
    assertThat(on(succeeds(), 3).next(sessionMetadata), is(on(succeeds(), 2)));
  }

  @Test
  public void changeFromOnToOff() {
    assertThat(on(fails(), 1).next(sessionMetadata), is(off(succeeds(), 1)));
    // A failure during backon becomes backoff at the same step number: on 23 gives off 23.
    assertThat(on(fails(), 23).next(sessionMetadata), is(off(succeeds(), 23)));
  }

  @Test
  public void noDelayWhenNoBacking() {
    assertThat(new Stable(configuration, succeeds()).delay(), is(Period.seconds(0)));
  }

  @Test
  public void delayOnBackingOff() {
    configuration = new BackoffConfiguration.Builder(true).backoff(2.0, 1D, 4, identity()).build();

    State failOnce = stable(fails()).next(sessionMetadata);
    State failTwice = failOnce.next(sessionMetadata);
    State failThreeTimes = failTwice.next(sessionMetadata);
    State failFourTimes = failThreeTimes.next(sessionMetadata);
    State failFiveTimes = failFourTimes.next(sessionMetadata);

    // With backoff(2.0, 1D, 4, identity()), the delay doubles per step as 2, 4, 8, 16 seconds. The
    // fifth failure stays at 16 because the step is capped at 4.
    assertThat(failOnce.delay(), is(Period.seconds(2)));
    assertThat(failTwice.delay(), is(Period.seconds(4)));
    assertThat(failThreeTimes.delay(), is(Period.seconds(8)));
    assertThat(failFourTimes.delay(), is(Period.seconds(16)));
    assertThat(failFiveTimes.delay(), is(Period.seconds(16)));
  }

  @Test
  public void delayOnBackingOn() {
    configuration = new BackoffConfiguration.Builder(true).backon(3.0, 1D, 3, identity()).build();

    State recoverOnce = off(succeeds(), 3).next(sessionMetadata);
    State recoverTwice = recoverOnce.next(sessionMetadata);
    State recoverThreeTimes = recoverTwice.next(sessionMetadata);
    State recoverFourTimes = recoverThreeTimes.next(sessionMetadata);

    // Off step 3 recovers to on step 2 with 9 seconds, then on step 1 with 3 seconds, then Stable
    // with 0, and it stays Stable.
    assertThat(recoverOnce.delay(), is(Period.seconds(9)));
    assertThat(recoverTwice.delay(), is(Period.seconds(3)));
    assertThat(recoverThreeTimes.delay(), is(Period.seconds(0)));
    assertThat(recoverThreeTimes, instanceOf(Stable.class));
    assertThat(recoverFourTimes.delay(), is(Period.seconds(0)));
    assertThat(recoverFourTimes, instanceOf(Stable.class));
  }

  @Test
  public void noBackonForNonReschedulableTasks() {
    configuration = new BackoffConfiguration.Builder(true).fastRecovery().build();
    // Under fastRecovery, a success at backoff step 10 returns straight to Stable.
    assertThat(off(succeeds(), 10).next(sessionMetadata), is(stable(succeeds())));
  }

  @Test
  public void errorWhenStable() {
    assertThat(stable(crashes()).next(sessionMetadata), is(error(succeeds(), 1)));
  }

  @Test
  public void errorWhenBackoff() {
    // A crash in any state leads to Error one step higher: off 23 gives error 24. From Stable it
    // starts at 1.
    assertThat(off(crashes(), 1).next(sessionMetadata), is(error(succeeds(), 2)));
    assertThat(off(crashes(), 23).next(sessionMetadata), is(error(succeeds(), 24)));
  }

  @Test
  public void errorWhenBackon() {
    assertThat(on(crashes(), 1).next(sessionMetadata), is(error(succeeds(), 2)));
    assertThat(on(crashes(), 23).next(sessionMetadata), is(error(succeeds(), 24)));
  }

  @Test
  public void errorWhenError() {
    assertThat(error(crashes(), 1).next(sessionMetadata), is(error(succeeds(), 2)));
    assertThat(error(crashes(), 23).next(sessionMetadata), is(error(succeeds(), 24)));
  }

  @Test
  public void remainErrorDespiteOutcomeOnFastRecovery() {
    configuration = new BackoffConfiguration.Builder(true).fastRecovery().build();
    // Under fastRecovery, Error keeps counting up on a success or a plain failure alike.
    assertThat(error(succeeds(), 1).next(sessionMetadata), is(error(succeeds(), 2)));
    assertThat(error(fails(), 1).next(sessionMetadata), is(error(succeeds(), 2)));
  }

  protected State stable(BackoffBarrier backoffBarrier) {
    return new Stable(configuration, backoffBarrier);
  }

  protected State off(BackoffBarrier backoffBarrier, int steps) {
    return new BackingOff(configuration, backoffBarrier, steps);
  }

  protected State on(BackoffBarrier backoffBarrier, int steps) {
    return new BackingOn(configuration, backoffBarrier, steps);
  }

  protected State error(BackoffBarrier backoffBarrier, int steps) {
    return new com.garletia.anypoint.backoff.state.Error(configuration, backoffBarrier, steps);
  }

  private BackoffBarrier succeeds() {
    return action(false, false);
  }

  private FakeMetadataProcessor fails() {
    return action(true, false);
  }

  private FakeMetadataProcessor crashes() {
    return action(true, true);
  }

  private FakeMetadataProcessor action(boolean endpointFails, boolean fatalError) {
    return new FakeMetadataProcessor(endpointFails, fatalError);
  }

  /**
   * Answers with fixed flags: shouldBackoff returns endpointFails and gotError returns fatalError,
   * whatever the metadata or configuration.
   */
  private class FakeMetadataProcessor implements BackoffBarrier {

    private final boolean endpointFails, fatalError;

    public FakeMetadataProcessor(boolean endpointFails, boolean fatalError) {
      this.endpointFails = endpointFails;
      this.fatalError = fatalError;
    }

    @Override
    public boolean shouldBackoff(SessionMetadata sessionMetadata, BackoffConfiguration configuration) {
      return endpointFails;
    }

    @Override
    public boolean gotError(SessionMetadata sessionMetadata) {
      return fatalError;
    }
  }

  /**
   * Overrides only the two step limits. Everything else comes from an enabled default Builder.
   */
  private class TestBackoffConfiguration extends BackoffConfiguration {

    private final int backonSteps;
    private final int backoffSteps;

    private TestBackoffConfiguration() {
      this(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    private TestBackoffConfiguration(int backonSteps, int backoffSteps) {
      super(new Builder(true));

      this.backonSteps = backonSteps;
      this.backoffSteps = backoffSteps;
    }

    @Override
    public int backoffSteps() {
      return backoffSteps;
    }

    @Override
    public int backonSteps() {
      return backonSteps;
    }
  }
}
