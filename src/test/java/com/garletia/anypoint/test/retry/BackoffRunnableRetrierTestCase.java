/*
 * Exercises BackoffRunnableRetrier through its Builder. Each test builds a retrier whose backoff
 * scheduler sits on an observable executor, schedules runnables under string keys, and then runs
 * the recorded scheduled tasks by hand in index order to simulate executor ticks. Mockito mocks
 * act as stable, always-failing, fail-once and Error-throwing work, and verify counts show how
 * often each ran. The retrier's private scheduler and runnables fields are read through Inspector,
 * and the TRACE log sequence is compared event by event with the LoggingEvent builders at the
 * bottom. setUp must build the retrier before it fetches the test logger for the retrier's class.
 */
package com.garletia.anypoint.test.retry;

import static com.garletia.anypoint.retry.BackoffRunnableRetrier.zeroDelayOnScheduling;
import static java.util.Arrays.asList;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;
import static org.junit.rules.ExpectedException.none;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static uk.org.lidalia.slf4jext.Level.TRACE;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.github.valfirst.slf4jtest.TestLoggerFactory;
import com.garletia.anypoint.backoff.scheduler.BackoffScheduler;
import com.garletia.anypoint.backoff.scheduler.configuration.FastRecoveryConfiguration;
import com.garletia.anypoint.backoff.scheduler.configuration.SchedulingConfiguration;
import com.garletia.anypoint.backoff.scheduler.factory.VariableExecutorBackoffSchedulerFactory;
import com.garletia.anypoint.retry.BackoffRunnableRetrier;
import com.garletia.anypoint.retry.BackoffRunnableRetrier.Builder;
import com.garletia.anypoint.retry.RunnableRetrier;
import com.garletia.anypoint.retry.exception.RunnableRetrierException;
import com.garletia.anypoint.retry.runnable.RetrierRunnable;
import com.garletia.anypoint.test.backoff.scheduler.factory.FixedExecutorBackoffSchedulerFactory;
import com.garletia.anypoint.tests.logger.LogMatcher;
import com.garletia.anypoint.tests.logger.MockLogger;
import com.garletia.anypoint.tests.scheduler.ObservableScheduledExecutorService;
import com.garletia.anypoint.tests.scheduler.observer.RunnableLoggerObserver;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.reflection.Inspector;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.LogCleanup;
import org.mule.tck.junit4.rule.SystemProperty;

public class BackoffRunnableRetrierTestCase extends AbstractMuleTestCase {

  /**
   * Two distinct keys let the tests show that work under one key neither blocks nor disposes work
   * under the other.
   */
  public static final String KEY = "key";
  public static final String ANOTHER_KEY = "another-key";
  /**
   * Passed to every Builder here and expected back as the thread pool name in the
   * scheduler-created log event.
   */
  private static final String THREAD_NAME = "super-thread-name";

  /**
   * A class rule, so the property is in place before any test method or setUp runs.
   */
  @ClassRule
  public static SystemProperty frequency = new SystemProperty("anypoint.platform.initialization_retry_freq", "1");

  /**
   * Tests that expect a failure must call expect and expectMessage before the builder call,
   * because the rule only checks what is thrown afterwards.
   */
  @Rule
  public ExpectedException thrown = none();

  @Rule
  public TestRule chain = RuleChain.outerRule(new LogCleanup());

  /**
   * Rebuilt in setUp and replaced inside some tests; the inspection helpers always read whichever
   * instance is currently assigned.
   */
  private RunnableRetrier<String> runnableRetrier;
  /**
   * Receives every task scheduled through ObservableScheduledExecutorService. retryTask indexes
   * into its scheduledTasks list, and assertRetrierDisposed checks its isShutdown flag, so it must
   * exist before observableScheduler() is called.
   */
  private RunnableLoggerObserver executorLogger;

  /**
   * Shared fixtures rebuilt for each test; several tests make fresh mocks locally instead, so
   * verify counts stay independent.
   */
  private Runnable stableRunnable;
  private Runnable failingRunnable;
  private Runnable runnableThatFailsOnce;

  private TestLogger logger;
  private GatewayConfiguration gatewayConfiguration;

  @Before
  public void setUp() {
    // Order matters: overrideLogger reads runnableRetrier.getClass(), so the retrier has to be
    // built first.
    retrierWithMockScheduler();
    overrideLogger();
  }

  private void retrierWithMockScheduler() {
    executorLogger = new RunnableLoggerObserver();
    stableRunnable = stableRunnable();
    failingRunnable = failingRunnable();
    runnableThatFailsOnce = runnableThatFailsOnce();
    gatewayConfiguration = new GatewayConfiguration();
    // Default retrier for most tests, built with delayInitialScheduling(1); tests that need
    // another setup replace runnableRetrier afterwards.
    createBackoffWhileFailsRetrier(BackoffRunnableRetrier.delayInitialScheduling(1));
  }

  @Test
  public void schedulersThreadHasNamed() {
    // Uses the variable factory, whose executor is not observed, so no task is run here and only
    // the creation and scheduling events are logged.
    runnableRetrier = new Builder(THREAD_NAME, gatewayConfiguration.platformClient().getOutagesStatusCodes(),
                                  gatewayConfiguration.platformClient().backoffEnabled())
                                      .scheduler(regularScheduler(), BackoffRunnableRetrier.delayInitialScheduling(1))
                                      .build();

    runnableRetrier.scheduleRetry("someKey", () -> {
    });

    assertThat(logger.getAllLoggingEvents(), hasSize(2));

    assertThat(logger.getAllLoggingEvents().get(0),
               LogMatcher
                   .logMatches(new LoggingEvent(TRACE, "BackoffScheduler {} created using factory {}. Thread pool will be {}.",
                                                new Object[] {
                                                  MockLogger.aNumber(), VariableExecutorBackoffSchedulerFactory.class
                                                      .getSimpleName(),
                                                  THREAD_NAME
                                                })));

    assertThat(logger.getAllLoggingEvents().get(1), LogMatcher.logMatches(runnableScheduledLog()));
  }

  @Test
  public void retrierWorksWithFastRecoveryConfiguration() {
    thrown.expect(RunnableRetrierException.class);
    thrown.expectMessage("Backoff configuration should be one of fast recovery.");

    // build() is expected to throw here because of the configuration supplier, so runnableRetrier
    // is never assigned in this test.
    runnableRetrier = new Builder(THREAD_NAME, gatewayConfiguration.platformClient().getOutagesStatusCodes(),
                                  gatewayConfiguration.platformClient().backoffEnabled())
                                      .configurationSupplier(new FaultyBackoffConfigurationSupplier())
                                      .scheduler(regularScheduler(), BackoffRunnableRetrier.delayInitialScheduling(1))
                                      .build();
  }

  @Test
  public void retrierDisposedAfterSuccessfulRetry() {
    // One successful run should finish the key without rescheduling: one recorded task in total,
    // the scheduler shut down, and four log events ending with disposal.
    runnableRetrier.scheduleRetry(KEY, stableRunnable);
    retryTask(0).run();
    verify(stableRunnable).run();
    assertThat(executorLogger.scheduledTasks(), hasSize(1));
    assertRetrierDisposed(KEY);
    assertThat(logger.getAllLoggingEvents(), hasSize(4));
    assertThat(logger.getAllLoggingEvents().get(0), LogMatcher.logMatches(schedulerCreatedLog()));
    assertThat(logger.getAllLoggingEvents().get(1), LogMatcher.logMatches(runnableScheduledLog()));
    assertThat(logger.getAllLoggingEvents().get(2), LogMatcher.logMatches(stableRunnableLog()));
    assertThat(logger.getAllLoggingEvents().get(3), LogMatcher.logMatches(schedulerDisposeLog()));
  }

  @Test
  public void retrierNotDisposedAfterFailedRetry() {
    // Each of the 10 failed runs schedules another attempt, giving 11 recorded tasks, with the
    // last still pending for KEY. The log then holds creation, scheduling and ten unstable events,
    // 2 + 10 = 12.
    Runnable runnable = failingRunnable();
    runnableRetrier.scheduleRetry(KEY, runnable);
    executeRetryRange(0, 10);
    verify(runnable, times(10)).run();
    assertThat(executorLogger.scheduledTasks(), hasSize(11));
    assertRetrierAlive(1, KEY);

    assertThat(logger.getAllLoggingEvents(), hasSize(12));
    assertThat(logger.getAllLoggingEvents().get(0), LogMatcher.logMatches(schedulerCreatedLog()));
    assertThat(logger.getAllLoggingEvents().get(1), LogMatcher.logMatches(runnableScheduledLog()));
    IntStream.range(2, 12)
        .forEach(i -> assertThat(logger.getAllLoggingEvents().get(i), LogMatcher.logMatches(unstableRunnableLog())));
  }

  @Test
  public void retrierDisposedAfterRetryWithError() {
    // InternalError is an Error, not an Exception. Unlike the RuntimeException runs it is not
    // retried: the task count stays at 1, and the aborted event is followed directly by disposal.
    Runnable runnable = errorRunnable();
    runnableRetrier.scheduleRetry(KEY, runnable);
    assertThat(executorLogger.scheduledTasks(), hasSize(1));
    retryTask(0).run();
    verify(runnable).run();
    assertThat(executorLogger.scheduledTasks(), hasSize(1));
    assertRetrierDisposed(KEY);

    assertThat(logger.getAllLoggingEvents(), hasSize(4));
    assertThat(logger.getAllLoggingEvents().get(0), LogMatcher.logMatches(schedulerCreatedLog()));
    assertThat(logger.getAllLoggingEvents().get(1), LogMatcher.logMatches(runnableScheduledLog()));
    assertThat(logger.getAllLoggingEvents().get(2), LogMatcher.logMatches(abortedRunnableLog()));
    assertThat(logger.getAllLoggingEvents().get(3), LogMatcher.logMatches(schedulerDisposeLog()));
  }

  @Test
  public void retrierDisposedMultipleRunnables() {
    // The second runnable for the same key is queued rather than scheduled, which is why the
    // queued event comes third and its own scheduling event only appears after the first runnable
    // succeeds.
    Runnable anotherStableRunnable = stableRunnable();
    runnableRetrier.scheduleRetry(KEY, stableRunnable);
    runnableRetrier.scheduleRetry(KEY, anotherStableRunnable);
    retryTask(0).run();
    retryTask(1).run();
    verify(stableRunnable).run();
    verify(anotherStableRunnable).run();

    assertRetrierDisposed(KEY);

    assertThat(logger.getAllLoggingEvents(), hasSize(7));
    assertThat(logger.getAllLoggingEvents().get(0), LogMatcher.logMatches(schedulerCreatedLog()));
    assertThat(logger.getAllLoggingEvents().get(1), LogMatcher.logMatches(runnableScheduledLog()));
    assertThat(logger.getAllLoggingEvents().get(2), LogMatcher.logMatches(runnableQueuedLog(KEY)));
    assertThat(logger.getAllLoggingEvents().get(3), LogMatcher.logMatches(stableRunnableLog()));
    assertThat(logger.getAllLoggingEvents().get(4), LogMatcher.logMatches(runnableScheduledLog()));
    assertThat(logger.getAllLoggingEvents().get(5), LogMatcher.logMatches(stableRunnableLog()));
    assertThat(logger.getAllLoggingEvents().get(6), LogMatcher.logMatches(schedulerDisposeLog()));
  }

  @Test
  public void retrierNotDisposedWhenOneOfMultipleRunnablesFail() {
    Runnable runnable = stableRunnable();
    Runnable runnable2 = failingRunnable();
    runnableRetrier.scheduleRetry(KEY, runnable);
    runnableRetrier.scheduleRetry(KEY, runnable2);
    retryTask(0).run();
    retryTask(1).run();
    verify(runnable).run();
    verify(runnable2).run();
    // Three tasks: the stable runnable, the failing one, and the retry that failing run scheduled,
    // which keeps one runnable under KEY.
    assertThat(executorLogger.scheduledTasks(), hasSize(3));
    assertRetrierAlive(1, KEY);
  }

  @Test
  public void forceExternalDispose() {
    // Same ten failures as in retrierNotDisposedAfterFailedRetry, so the first 12 events match
    // that test and the external dispose adds the thirteenth.
    runnableRetrier.scheduleRetry(KEY, failingRunnable);
    executeRetryRange(0, 10);
    runnableRetrier.dispose();
    assertRetrierDisposed(KEY);

    assertThat(logger.getAllLoggingEvents(), hasSize(13));
    assertThat(logger.getAllLoggingEvents().get(0), LogMatcher.logMatches(schedulerCreatedLog()));
    assertThat(logger.getAllLoggingEvents().get(1), LogMatcher.logMatches(runnableScheduledLog()));
    IntStream.range(2, 12)
        .forEach(i -> assertThat(logger.getAllLoggingEvents().get(i), LogMatcher.logMatches(unstableRunnableLog())));
    assertThat(logger.getAllLoggingEvents().get(12), LogMatcher.logMatches(schedulerDisposeLog()));
  }

  @Test
  public void runThatOutlivedDisposeLeavesRestartedTaskScheduled() {
    // Task 0 is recorded before dispose, and the second scheduleRetry records task 1 after it, so
    // running them in order replays a stale run ending after a new schedule.
    runnableRetrier.scheduleRetry(KEY, stableRunnable);
    runnableRetrier.dispose();
    runnableRetrier.scheduleRetry(KEY, stableRunnable);
    // Task 0 was running when the retrier was disposed; its end must not drop the same runnable scheduled again.
    retryTask(0).run();
    assertRetrierAlive(1, KEY);
    retryTask(1).run();
    // Both task 0 and task 1 invoke the same mock, hence two runs; only after task 1 is the key
    // cleared and the scheduler disposed.
    verify(stableRunnable, times(2)).run();
    assertRetrierDisposed(KEY);
  }

  @Test
  public void onlyOneTaskScheduledAtATime() {
    // While the first runnable for KEY is pending, the second is only queued, so the executor sees
    // a single task.
    runnableRetrier.scheduleRetry(KEY, failingRunnable);
    runnableRetrier.scheduleRetry(KEY, stableRunnable);
    assertThat(executorLogger.scheduledTasks(), hasSize(1));
  }

  @Test
  public void whileTaskFailsSecondWontBeScheduled() {
    // A runnable that never succeeds keeps the key busy, so the queued stable runnable is never
    // reached in ten ticks.
    runnableRetrier.scheduleRetry(KEY, failingRunnable);
    runnableRetrier.scheduleRetry(KEY, stableRunnable);
    executeRetryRange(0, 10);
    verify(failingRunnable, times(10)).run();
    verifyNoInteractions(stableRunnable);
  }

  @Test
  public void secondTaskGetsScheduledAfterFirstSucceeds() {
    // Trace: task 0 runs the mock and it throws, so task 1 retries it; the retry succeeds and task
    // 2 runs the queued stable runnable. That gives three tasks and two runs of the fail-once
    // mock.
    runnableRetrier.scheduleRetry(KEY, runnableThatFailsOnce);
    runnableRetrier.scheduleRetry(KEY, stableRunnable);
    retryTask(0).run();
    retryTask(1).run();
    retryTask(2).run();
    assertThat(executorLogger.scheduledTasks(), hasSize(3));
    verify(runnableThatFailsOnce, times(2)).run();
    verify(stableRunnable).run();
  }

  @Test
  public void secondTaskGetsScheduledAfterFirstCrashes() {
    // An Error ends the first runnable without a retry, but the queued one under the same key is
    // still scheduled as task 1, for two tasks in total.
    Runnable errorRunnable = errorRunnable();
    runnableRetrier.scheduleRetry(KEY, errorRunnable);
    runnableRetrier.scheduleRetry(KEY, stableRunnable);
    retryTask(0).run();
    retryTask(1).run();
    assertThat(executorLogger.scheduledTasks(), hasSize(2));
    verify(errorRunnable).run();
    verify(stableRunnable).run();
  }

  @Test
  public void tasksAreScheduledAfterTaskCrashes() {
    // After the crash disposes the retrier, scheduling on the same instance must work again. After
    // clearAll, the second phase produces the same count of four events as the first.
    Runnable errorRunnable = errorRunnable();
    runnableRetrier.scheduleRetry(KEY, errorRunnable);
    retryTask(0).run();
    assertThat(executorLogger.scheduledTasks(), hasSize(1));
    verify(errorRunnable).run();
    assertThat(logger.getAllLoggingEvents(), hasSize(4));
    logger.clearAll();
    runnableRetrier.scheduleRetry(KEY, stableRunnable);
    retryTask(1).run();
    verify(stableRunnable).run();
    assertThat(executorLogger.scheduledTasks(), hasSize(2));
    assertThat(logger.getAllLoggingEvents(), hasSize(4));
  }

  @Test
  public void taskCanBeScheduledByKey() {
    // Each key gets its own task at once, yet only one scheduler-created event appears, and
    // neither mock runs until its task is executed.
    runnableRetrier.scheduleRetry(ANOTHER_KEY, failingRunnable);
    runnableRetrier.scheduleRetry(KEY, stableRunnable);
    assertThat(executorLogger.scheduledTasks(), hasSize(2));
    verifyNoInteractions(failingRunnable);
    verifyNoInteractions(stableRunnable);

    assertThat(logger.getAllLoggingEvents(), hasSize(3));
    assertThat(logger.getAllLoggingEvents().get(0), LogMatcher.logMatches(schedulerCreatedLog()));
    assertThat(logger.getAllLoggingEvents().get(1), LogMatcher.logMatches(runnableScheduledLog()));
    assertThat(logger.getAllLoggingEvents().get(2), LogMatcher.logMatches(runnableScheduledLog()));
  }

  @Test
  public void tasksWithDifferentKeysAreExecutedIndependently() {
    // Task 0 (ANOTHER_KEY) fails and is rescheduled as task 2, while task 1 (KEY) succeeds, giving
    // three recorded tasks.
    runnableRetrier.scheduleRetry(ANOTHER_KEY, failingRunnable);
    runnableRetrier.scheduleRetry(KEY, stableRunnable);
    retryTask(0).run();
    retryTask(1).run();
    assertThat(executorLogger.scheduledTasks(), hasSize(3));
    verify(failingRunnable).run();
    verify(stableRunnable).run();
  }

  @Test
  public void automaticDisposeWhenAllKeysAreSuccessfullyProcessed() {
    // Trace: task 0 fails for ANOTHER_KEY and becomes task 2; task 1 succeeds for KEY; task 2
    // succeeds for ANOTHER_KEY. With both keys drained, the retrier is disposed.
    runnableRetrier.scheduleRetry(ANOTHER_KEY, runnableThatFailsOnce);
    runnableRetrier.scheduleRetry(KEY, stableRunnable);
    executeRetryRange(0, 3);
    assertThat(executorLogger.scheduledTasks(), hasSize(3));
    verify(runnableThatFailsOnce, times(2)).run();
    verify(stableRunnable).run();
    assertRetrierDisposed(KEY, ANOTHER_KEY);
  }

  @Test
  public void disposeWithoutAddingTaskDoesNotRaiseException() {
    // Disposing before anything was scheduled must not throw, and the scheduler field stays null.
    runnableRetrier.dispose();
    assertThat("Retrier scheduler is not null", retrierScheduler(), is(nullValue()));
  }

  @Test
  public void addStableRunnablesWhileRunning() {
    // Task indices keep growing across batches (0, then 1 and 2, then 3) because the same observer
    // records every task, even after a drained key leads to disposal.
    Runnable anotherRunnable = stableRunnable();
    Runnable aThirdRunnable = stableRunnable();
    Runnable aFourthRunnable = stableRunnable();
    runnableRetrier.scheduleRetry(KEY, stableRunnable);
    retryTask(0).run();
    verify(stableRunnable).run();
    verifyNoInteractions(anotherRunnable, aThirdRunnable, aFourthRunnable);
    // Chaining works because scheduleRetry returns the retrier; the second call for KEY is queued
    // behind the first.
    runnableRetrier.scheduleRetry(KEY, anotherRunnable).scheduleRetry(KEY, aThirdRunnable);
    retryTask(1).run();
    retryTask(2).run();
    verifyNoMoreInteractions(stableRunnable);
    verify(anotherRunnable).run();
    verify(aThirdRunnable).run();
    verifyNoInteractions(aFourthRunnable);
    runnableRetrier.scheduleRetry(KEY, aFourthRunnable);
    retryTask(3).run();
    verifyNoMoreInteractions(stableRunnable, anotherRunnable, aThirdRunnable);
    verify(aFourthRunnable).run();
    assertRetrierDisposed(KEY);
  }

  @Test
  public void multipleFailingRunnablesOverDifferentKeys() {
    Runnable stableRunnableKey0 = stableRunnable();
    Runnable failingRunnableKey0 = failingRunnable();
    Runnable runnableThatRecoversKey1 = runnableThatFailsOnce();
    Runnable failingRunnableKey1 = failingRunnable();
    Runnable failingRunnableKey2 = failingRunnable();
    Runnable stableRunnableKey3 = stableRunnable();
    // Trace: tasks 0 to 3 start keys 0 to 3. Task 0 succeeds and schedules failingKey0 (4); task 1
    // fails (5); task 2 fails (6); task 3 succeeds. Task 4 fails (7); task 5 succeeds and
    // schedules failingKey1 (8). From task 6 on, keys 2, 0, 1 and 2 rotate, so tasks 10 to 39 give
    // each failing key ten more runs: 2 + 10 = 12 for key 0, 1 + 10 = 11 for key 1, and 3 + 10 =
    // 13 for key 2.
    runnableRetrier
        .scheduleRetry("0", stableRunnableKey0)
        .scheduleRetry("0", failingRunnableKey0)
        .scheduleRetry("1", runnableThatRecoversKey1)
        .scheduleRetry("1", failingRunnableKey1)
        .scheduleRetry("2", failingRunnableKey2)
        .scheduleRetry("3", stableRunnableKey3);
    executeRetryRange(0, 6);
    verify(stableRunnableKey0).run();
    verify(stableRunnableKey3).run();
    executeRetryRange(6, 10);
    verify(runnableThatRecoversKey1, times(2)).run();
    executeRetryRange(10, 40);
    verify(failingRunnableKey0, times(12)).run();
    verify(failingRunnableKey1, times(11)).run();
    verify(failingRunnableKey2, times(13)).run();
    verifyNoMoreInteractions(stableRunnableKey0, failingRunnableKey0, runnableThatRecoversKey1, failingRunnableKey1,
                             failingRunnableKey2, stableRunnableKey3);
  }

  @Test
  public void retrierCanBeConfiguredToDiscardWhenNewRunnableArrives() {
    // With retryUntilNewSchedule, the failing runnable's pending retry (task 1) and the new stable
    // runnable together take three tasks in total, and KEY ends empty so the retrier disposes.
    runnableRetrier = new Builder(THREAD_NAME, gatewayConfiguration.platformClient().getOutagesStatusCodes(),
                                  gatewayConfiguration.platformClient().backoffEnabled())
                                      .retryUntilNewSchedule()
                                      .scheduler(observableScheduler(), BackoffRunnableRetrier.delayInitialScheduling(1))
                                      .build();

    runnableRetrier.scheduleRetry(KEY, failingRunnable);
    retryTask(0).run();
    runnableRetrier.scheduleRetry(KEY, stableRunnable);
    retryTask(1).run();
    retryTask(2).run();
    assertThat(executorLogger.scheduledTasks(), hasSize(3));
    assertRetrierDisposed(KEY);
  }

  @Test
  public void initialDelayIsConfigurable() {
    // Replaces the default retrier from setUp; the observer now starts empty, so task 0 belongs to
    // this retrier.
    createBackoffWhileFailsRetrier(zeroDelayOnScheduling());
    runnableRetrier.scheduleRetry(KEY, stableRunnable());
    assertThat(executorLogger.scheduledTasks().get(0).delay(), is(0L));
  }

  private void createBackoffWhileFailsRetrier(SchedulingConfiguration schedulingConfiguration) {
    runnableRetrier = new Builder(THREAD_NAME, gatewayConfiguration.platformClient().getOutagesStatusCodes(),
                                  gatewayConfiguration.platformClient().backoffEnabled())
                                      .scheduler(observableScheduler(), schedulingConfiguration)
                                      .build();
  }

  /**
   * Each call wraps a new observable executor around the shared executorLogger, so tasks from
   * every retrier built in a test land in one list.
   */
  private FixedExecutorBackoffSchedulerFactory observableScheduler() {
    return observableScheduler(new ObservableScheduledExecutorService(executorLogger));
  }

  private FixedExecutorBackoffSchedulerFactory observableScheduler(ScheduledExecutorService executorService) {
    return new FixedExecutorBackoffSchedulerFactory(executorService);
  }

  private VariableExecutorBackoffSchedulerFactory regularScheduler() {
    return new VariableExecutorBackoffSchedulerFactory();
  }

  /**
   * The list is read again for each index, so tasks appended by earlier runs in the range are
   * picked up as long as their index is below endExclusive.
   */
  private void executeRetryRange(int startInclusive, int endExclusive) {
    IntStream.range(startInclusive, endExclusive).forEach(i -> retryTask(i).run());
  }

  /**
   * The index is the global order of scheduling across all keys and schedulers in the test, not a
   * per-key position.
   */
  private Runnable retryTask(int i) {
    return this.executorLogger.scheduledTasks().get(i).runnable();
  }

  /**
   * A plain mock whose run() does nothing, so it succeeds on the first attempt.
   */
  private Runnable stableRunnable() {
    return mock(Runnable.class);
  }

  private Runnable failingRunnable() {
    Runnable runnable = mock(Runnable.class);
    // Throws a new RuntimeException on every call, so each attempt counts as a failure that gets
    // retried.
    doThrow(new RuntimeException()).when(runnable).run();
    return runnable;
  }

  private Runnable errorRunnable() {
    Runnable runnable = mock(Runnable.class);
    // InternalError is an Error, the case the retrier drops instead of retrying in the tests
    // above.
    doThrow(new InternalError()).when(runnable).run();
    return runnable;
  }

  private Runnable runnableThatFailsOnce() {
    Runnable mock = mock(Runnable.class);
    // Stubs are consumed in order: the first call throws, and every later call does nothing.
    doThrow(new RuntimeException()).doNothing().when(mock).run();
    return mock;
  }

  private void assertRetrierAlive(int amountOfScheduledTasks, String key) {
    assertThat("Retrier scheduler is null", retrierScheduler(), notNullValue());
    // A live key holds a list of the runnables still pending for it, so the size counts what
    // remains.
    assertThat("Scheduled tasks error", scheduledRunnables(key), hasSize(amountOfScheduledTasks));
  }

  private void assertRetrierDisposed(String... keys) {
    // All three checks are needed: the executor was shut down, the field was cleared, and each
    // given key has no entry left in the map.
    assertThat("Scheduler has not been shutdown", executorLogger.isShutdown(), is(true));
    assertThat("Retrier scheduler is not null", retrierScheduler(), is(nullValue()));
    asList(keys)
        .forEach(key -> assertThat("There are still scheduled runnables", scheduledRunnables(key), nullValue()));
  }

  private BackoffScheduler retrierScheduler() {
    // Reads the private field by its name, so renaming the field in BackoffRunnableRetrier breaks
    // these tests.
    return new Inspector(runnableRetrier).read("scheduler");
  }

  private List<Runnable> scheduledRunnables(String key) {
    Map<String, List<Runnable>> runnables = new Inspector(runnableRetrier).read("runnables");
    // Returns null when the key has no entry, which is how assertRetrierDisposed tells a drained
    // key from one holding an empty list.
    return runnables.get(key);
  }

  private void overrideLogger() {
    // TestLoggerFactory hands out loggers by class, so this captures the events the retrier logs
    // through its class logger.
    logger = TestLoggerFactory.getTestLogger(runnableRetrier.getClass());
  }

  private LoggingEvent schedulerDisposeLog() {
    return new LoggingEvent(TRACE, "Disposing BackoffScheduler {}", new Object[] {MockLogger.aNumber()});
  }

  private LoggingEvent stableRunnableLog() {
    // Logged when a runnable succeeds and leaves its key.
    return new LoggingEvent(TRACE, "BackoffRunnable {} is now stable, it will be removed. Inner runnable {} has been dropped.",
                            new Object[] {MockLogger.instanceOf(RetrierRunnable.class), MockLogger.aNumber()});
  }

  private LoggingEvent abortedRunnableLog() {
    return new LoggingEvent(TRACE, "BackoffRunnable {} finished with error, it will be dropped and removed from the queue.",
                            new Object[] {MockLogger.instanceOf(RetrierRunnable.class)});
  }

  private LoggingEvent runnableScheduledLog() {
    // The expected configuration is built from a 1000 ms period and a 0 ms period.
    return new LoggingEvent(TRACE, "Scheduling runnable {} in BackoffRunnable {} with configuration {}.",
                            new Object[] {MockLogger.aNumber(), MockLogger.instanceOf(RetrierRunnable.class),
                              SchedulingConfiguration.configuration(Period.millis(1000), Period.millis(0))});
  }

  private LoggingEvent schedulerCreatedLog() {
    // Names the fixed factory, so it matches only retriers built through observableScheduler().
    return new LoggingEvent(TRACE, "BackoffScheduler {} created using factory {}. Thread pool will be {}.",
                            new Object[] {MockLogger.aNumber(), FixedExecutorBackoffSchedulerFactory.class.getSimpleName(),
                              THREAD_NAME});
  }

  private LoggingEvent unstableRunnableLog() {
    // Each failed attempt that is rescheduled logs this with a FastRecoveryConfiguration instance.
    return new LoggingEvent(TRACE, "BackoffRunnable {} remains unstable, it will be retried with configuration {}.",
                            new Object[] {MockLogger.instanceOf(RetrierRunnable.class),
                              MockLogger.instanceOf(FastRecoveryConfiguration.class)});
  }

  private LoggingEvent runnableQueuedLog(String key) {
    // The key is compared literally, so callers must pass the same key that was queued.
    return new LoggingEvent(TRACE, "There is a runnable running for key {}. Runnable {} will be queued.",
                            new Object[] {key, MockLogger.aNumber()});
  }
}
