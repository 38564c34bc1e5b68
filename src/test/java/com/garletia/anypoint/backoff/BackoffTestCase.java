/*
 * Shared base for the scheduler tests. It holds the RunnableLoggerObserver that records each
 * scheduled task, gives access to the i-th recorded task, and builds a failure message listing all
 * recorded tasks. withNoDispersion checks and then reflectively neutralises the random spread in a
 * configuration's delay functions. setUp carries no @Before here, so a subclass must call it from
 * its own @Before before using executorLogger.
 */
package com.garletia.anypoint.backoff;

import static com.garletia.anypoint.tests.printer.ListPrinter.printer;
import static com.garletia.mule.runtime.gw.reflection.VariableOverride.overrideVariable;
import static java.util.function.Function.identity;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;
import com.garletia.anypoint.backoff.function.dispersion.RangeDispersant;
import com.garletia.anypoint.tests.scheduler.observer.RunnableLoggerObserver;
import com.garletia.mule.runtime.gw.reflection.Inspector;

public abstract class BackoffTestCase {

  protected RunnableLoggerObserver executorLogger;

  public void setUp() {
    this.executorLogger = new RunnableLoggerObserver();
  }

  protected Runnable scheduledRunnable(int ithRunnable) {
    return executorLogger.scheduledTasks().get(ithRunnable).runnable();
  }

  /**
   * Appends every recorded task, so a failed comparison shows the whole schedule.
   */
  protected String iteration(int ithIteration) {
    return "Simulation failed on iteration " + ithIteration + "\nScheduled tasks:" +
        printer(executorLogger.scheduledTasks()).print();
  }

  /**
   * Asserts the expected RangeDispersant values (0.6 to 1 for backoff, 0.3 to 1 for backon), then
   * overwrites both dispersants with identity by reflection. The passed configuration itself is
   * changed and returned.
   */
  protected BackoffConfiguration withNoDispersion(BackoffConfiguration configuration) {
    assertThat("Backoff dispersion function ill configured",
               read(configuration, "backoffFunction.function.dispersant"), is(expectedBackoffDispersion()));
    assertThat("Backon dispersion function ill configured",
               read(configuration, "backonFunction.function.dispersant"), is(expectedBackonDispersion()));

    overrideVariable("backoffFunction.function.dispersant").in(configuration).with(identity());
    overrideVariable("backonFunction.function.dispersant").in(configuration).with(identity());

    return configuration;
  }

  protected RangeDispersant expectedBackonDispersion() {
    return new RangeDispersant(0.3, 1);
  }

  protected RangeDispersant expectedBackoffDispersion() {
    return new RangeDispersant(0.6, 1);
  }

  protected <Input, Output> Output read(Input backoffConfiguration, String variableName) {
    // Unchecked: the caller's expected type decides Output, and a mismatch fails only at use.
    return new Inspector(backoffConfiguration).read(variableName);
  }
}
