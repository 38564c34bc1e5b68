/*
 * Checks that BackoffScheduler spaces the runs of a BackoffRunnable as its backoff configuration
 * dictates. Every schedule call is recorded in executorLogger, and the delay of each recorded task
 * is compared with an expected value. Fast-recovery tests use a one-shot schedule on an executor
 * with a NonParallelRunnerObserver, and all retries appear without the test running anything.
 * Reschedulable tests use a manual executor: the test runs each recorded task by hand and compares
 * it with a BackoffSimulation built from the same delay, frequency, configuration and failing
 * ranges. The fluent setup helpers must run before a runnable or simulation is built, because
 * those read the configuration and pollingRange fields.
 */
package com.garletia.anypoint.backoff;

import static com.garletia.anypoint.backoff.scheduler.configuration.SchedulingConfiguration.configuration;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.function.Function.identity;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;

import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;
import com.garletia.anypoint.backoff.configuration.BackoffConfiguration.Builder;
import com.garletia.anypoint.test.backoff.engine.BackoffSimulation;
import com.garletia.anypoint.test.backoff.engine.Range;
import com.garletia.anypoint.test.backoff.mocks.FailingRangeMetadataProcessor;
import com.garletia.anypoint.backoff.scheduler.BackoffScheduler;
import com.garletia.anypoint.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.anypoint.backoff.session.SessionMetadata;
import com.garletia.anypoint.tests.scheduler.ObservableScheduledExecutorService;
import com.garletia.anypoint.tests.scheduler.observer.NonParallelRunnerObserver;
import com.garletia.anypoint.tests.scheduler.observer.ScheduledTask;
import com.garletia.mule.runtime.gw.api.time.period.Period;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;

public class BackoffSchedulerTestCase extends BackoffTestCase {

    private Period delay;
    private Period frequency;

    private BackoffScheduler scheduler;
    private BackoffConfiguration configuration;
    private int pollingRange;

    @Override
    @Before
    public void setUp() {
        super.setUp();
        // The initial delay and the polling frequency differ, so a task scheduled with one in
        // place of the other fails the comparison.
        this.delay = Period.millis(42);
        this.frequency = Period.millis(31416);
    }

    @Test
    public void failingFastRecoveryTask() {
        checkFastRecovery(5);
    }

    @Test
    public void okWithFastRecoveryTask() {
        checkFastRecovery(1);
    }

    @Test
    public void reachBackoffLimitWithFastRecoveryTask() {
        checkFastRecovery(14);
    }

    /**
     * The runnable fails on the range from 0 to iterationsFailing. After the one schedule call,
     * exactly that many tasks must have been recorded.
     */
    private void checkFastRecovery(int iterationsFailing) {
        BackoffRunnable runnable = nonParallelScheduler().tenStepsBackoff().runnableFailing(iterationsFailing);
        scheduler.schedule(runnable, configuration(delay));

        assertThat(executorLogger.scheduledTasks(), hasSize(iterationsFailing));
        IntStream.range(0, iterationsFailing).forEach(i -> {
            // Task 0 carries the initial 42 ms, and task i carries the configured backoff for step
            // i in milliseconds. With 5 failures, tasks 1 to 4 use backoff(1) to backoff(4).
            long expectedDelay = i == 0 ? delay.inMillis() : backoff(i).inMillis();
            assertThat(iteration(i), executorLogger.scheduledTasks().get(i),
                       is(new ScheduledTask(runnable, expectedDelay, 0, MILLISECONDS)));
        });
    }

    @Test
    public void okReschedulableTask() {
        manualScheduler(100).tenStepsBackoff();
        // The simulation is the oracle: with no off ranges, every poll succeeds.
        BackoffSimulation simulation = new BackoffSimulation(delay, frequency, configuration).simulate(pollingRange);
        checkSchedulerMatches(simulation);
    }

    @Test
    public void failingReschedulableTask() {
        manualScheduler(100).tenStepsBackoff();
        // The failing range starts at iteration 1 and reaches past the 100 polls that are run, so
        // the runnable never recovers inside the window.
        BackoffSimulation simulation = new BackoffSimulation(delay, frequency, configuration)
            .off(1, 1000).simulate(pollingRange);
        checkSchedulerMatches(simulation);
    }

    @Test
    public void backoffAndOnCycleReschedulableTask() {
        // 150 polls with failures from 1 to 13 leave room to back off and then back on within the
        // window.
        manualScheduler(150).tenStepsBackoffNineBackon();
        BackoffSimulation simulation = new BackoffSimulation(delay, frequency, configuration)
            .off(1, 13).simulate(pollingRange);
        checkSchedulerMatches(simulation);
    }

    @Test
    public void intermittentStableConnection() {
        manualScheduler(200).tenStepsBackoffNineBackon();
        BackoffSimulation simulation = new BackoffSimulation(delay, frequency, configuration)
            .off(5, 8).off(10, 10).off(122, 175).off(179, 183).simulate(pollingRange);
        checkSchedulerMatches(simulation);
    }

    @Test
    public void disabledBackoffPollsAtFrequency() {
        manualScheduler(100);
        // Builder(false) disables backoff. withNoDispersion swaps the dispersants for identity, so
        // the delays are fixed and can be compared with the simulation.
        configuration = withNoDispersion(new Builder(false).build());
        BackoffSimulation simulation = new BackoffSimulation(delay, frequency, configuration)
            .disabled().off(5, 20).simulate(pollingRange);
        checkSchedulerMatches(simulation);
    }

    /**
     * scheduleWithFixedDelay records task 0. Each loop pass runs task i, which records task i + 1,
     * and then checks task i against simulation.delay(i). For example, 100 polls leave 101
     * recorded tasks, which is what the final size check expects.
     */
    private void checkSchedulerMatches(BackoffSimulation simulation) {
        // The runnable and the simulation share the same failing ranges, so both fail on the same
        // iterations.
        BackoffRunnable runnable = runnableFailing(simulation.failingRanges());
        scheduler.scheduleWithFixedDelay(runnable, configuration(delay, frequency));

        IntStream.range(0, pollingRange).forEach(i -> {
            scheduledRunnable(i).run();
            assertThat(iteration(i), executorLogger.scheduledTasks().get(i),
                       is(new ScheduledTask(runnable, simulation.delay(i), 0, MILLISECONDS)));
        });

        assertThat(executorLogger.scheduledTasks(), hasSize(pollingRange + 1));
    }

    @Test
    public void schedulingShutdown() {
        manualScheduler(100).tenStepsBackoff();
        BackoffSimulation simulation = new BackoffSimulation(delay, frequency, configuration)
            .simulate(pollingRange);
        BackoffRunnable runnable = runnableFailing(simulation.failingRanges());

        // The executor must stay up until dispose: not shut down at creation, nor after two tasks
        // have run.
        boolean beforeExecution = executorLogger.isShutdown();

        scheduler.scheduleWithFixedDelay(runnable, configuration(delay, frequency));
        scheduledRunnable(0).run();
        scheduledRunnable(1).run();
        boolean beforeDispose = executorLogger.isShutdown();
        scheduler.dispose();
        boolean afterDispose = executorLogger.isShutdown();

        assertThat("Before execution", beforeExecution, is(false));
        assertThat("Before dispose", beforeDispose, is(false));
        assertThat("After dispose", afterDispose, is(true));
    }

    private Range from(int from, int to) {
        return new Range(from, to);
    }

    private BackoffRunnable runnableFailing(List<Range> failingRanges) {
        return backoffRunnable(failingRanges);
    }

    private BackoffRunnable runnableFailing(int iterationsFailing) {
        return backoffRunnable(Arrays.asList(from(0, iterationsFailing)));
    }

    private BackoffRunnable backoffRunnable(List<Range> failingRanges) {
        // FailingRangeMetadataProcessor decides success from the failing ranges. The metadata
        // returned by execute() carries zero requests, null status codes and zero counts.
        return new BackoffRunnable(configuration, new FailingRangeMetadataProcessor(failingRanges)) {

            @Override
            protected SessionMetadata execute() {
                return new SessionMetadata() {

                    @Override
                    public int requests() {
                        return 0;
                    }

                    @Override
                    public List<Integer> statusCodes() {
                        return null;
                    }

                    @Override
                    public int getCount(int statusCode) {
                        return 0;
                    }
                };
            }
        };
    }

    /**
     * Ten backoff steps and nine backon steps, without fastRecovery, for the reschedulable tests
     * that back on.
     */
    private BackoffSchedulerTestCase tenStepsBackoffNineBackon() {
        configuration = new Builder(true).backoff(2.0, 1D, 10, identity())
            .backon(2.0, 1D, 9, identity()).build();
        return this;
    }

    /**
     * fastRecovery: BackoffStateTestCase shows that, with it, a success while backing off goes
     * straight to Stable with no backon steps.
     */
    private BackoffSchedulerTestCase tenStepsBackoff() {
        configuration = new Builder(true)
            .backoff(2.0, 1D, 10, identity()).fastRecovery().build();
        return this;
    }

    private BackoffSchedulerTestCase nonParallelScheduler() {
        // The observer makes the executor carry out each schedule itself, so the retries of a
        // one-shot task are recorded during the schedule call.
        this.scheduler = new BackoffScheduler(new ObservableScheduledExecutorService(executorLogger, new NonParallelRunnerObserver()));
        return this;
    }

    private BackoffSchedulerTestCase manualScheduler(int pollingRange) {
        // The executor only records tasks, and the test runs them one by one through
        // scheduledRunnable.
        this.scheduler = new BackoffScheduler(new ObservableScheduledExecutorService(executorLogger));
        this.pollingRange = pollingRange;
        return this;
    }

    private Period backoff(int step) {
        // Reads the configuration's own backoff function, so the expected values follow any change
        // to that configuration.
        return Period.seconds(configuration.backoff().apply(step));
    }

    private Period backon(int step) {
        return Period.seconds(configuration.backon().apply(step));
    }
}
