/*
 * Checks that a BackoffRunnable, fed by a BackoffBarrier that asks for backoff a set number of
 * times, writes exactly one DEBUG line through the State logger that names the phase, the step
 * number and the delay. Each test builds the runnable through backoffRunnable, which also captures
 * the State test logger. It then calls run() once per barrier check and finishes with
 * otherwise(...).go(). The expected seconds are read back from the runnable's own delay().
 */
package com.garletia.anypoint.backoff;

import static com.github.valfirst.slf4jtest.TestLoggerFactory.getTestLogger;
import static com.garletia.anypoint.tests.logger.LogMatcher.logMatches;
import static java.util.function.Function.identity;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.fail;
import static uk.org.lidalia.slf4jext.Level.DEBUG;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;
import com.garletia.anypoint.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.anypoint.backoff.session.BackoffBarrier;
import com.garletia.anypoint.backoff.session.SessionMetadata;
import com.garletia.anypoint.backoff.state.State;

import java.util.stream.IntStream;

import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.tck.junit4.rule.LogCleanup;

@Ignore("AGW-2216")
public class BackoffRunnableTestCase {

  @Rule
  public TestRule chain = RuleChain.outerRule(new LogCleanup());

  /**
   * Assigned only inside backoffRunnable, so it stays null until a test has built its runnable,
   * and assertDebugLine must come after that.
   */
  private TestLogger logger;

  @Test
  public void logDelayingTimeWhenBackingOff() {
    // barrier(2) answers true on the first check (1 < 2), so a single run() leaves the runnable at
    // backoff step #1.
    BackoffRunnable runnable = backoffRunnable(barrier(2));

    runnable.run();
    // The lambda fails the test if go() takes the otherwise branch, which by its message would
    // mean the runnable had become stable.
    runnable.otherwise(() -> fail("Runnable should remain unstable")).go();

    assertDebugLine("backoff", runnable);
  }

  @Test
  public void logDelayingTimeWhenBackingOn() {
    BackoffRunnable backoffRunnable = backoffRunnable(barrier(3));

    // barrier(3) answers true, true, then false, so three runs give two failures and then a
    // success, which is expected to log backon step #1.
    IntStream.range(0, 3).forEach(i -> backoffRunnable.run());
    backoffRunnable.otherwise(() -> fail("Runnable should remain unstable")).go();

    assertDebugLine("backon", backoffRunnable);
  }

  private void assertDebugLine(String statusName, BackoffRunnable backoffRunnable) {
    // Only one captured event is allowed, so the run() calls must not log through the State logger
    // themselves.
    assertThat(logger.getAllLoggingEvents(), hasSize(1));
    assertThat(logger.getAllLoggingEvents().get(0),
               logMatches(new LoggingEvent(
                                           DEBUG, "Applying {} step #{}: delaying polling for {} seconds.", statusName, 1,
                                           backoffRunnable.delay().inSeconds())));
  }

  private BackoffRunnable backoffRunnable(BackoffBarrier backoffBarrier) {
    // execute() returns null metadata, so the outcome comes from the barrier alone; barrier()
    // ignores its arguments.
    BackoffRunnable backoffRunnable = new BackoffRunnable(configuration(), backoffBarrier) {

      @Override
      protected SessionMetadata execute() {
        return null;
      }
    };

    overrideStateLogger();
    return backoffRunnable;
  }

  private void overrideStateLogger() {
    logger = getTestLogger(State.class);
  }

  private BackoffConfiguration configuration() {
    return new BackoffConfiguration.Builder(true).backoff(2.0, 1.0, 5, identity())
        .backon(2.0, 1.0, 3, identity()).build();
  }

  /**
   * A one-element array serves as the counter because the lambda can only capture effectively
   * final locals. It returns true for the first amountOfFailures - 1 calls and false afterwards.
   */
  private BackoffBarrier barrier(int amountOfFailures) {
    final int[] i = {0};
    return (sessionMetadata, configuration) -> {
      i[0]++;
      return i[0] < amountOfFailures;
    };
  }
}
