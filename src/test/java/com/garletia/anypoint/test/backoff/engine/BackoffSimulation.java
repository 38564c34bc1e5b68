/*
 * Computes the wait each test iteration should see under a backoff configuration. Failing
 * iterations are registered with off(), simulate() stores one Period per iteration, and delay()
 * and statusCode() read the results per iteration. Inside a failing range the step climbs up to
 * backoffSteps() and the backoff function gives the wait. Outside a range the step falls toward
 * zero through the backon function, ending at the plain frequency.
 */
package com.garletia.anypoint.test.backoff.engine;

import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.api.time.period.Period;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BackoffSimulation {

    private final Period delay;
    private final Period frequency;
    private final BackoffConfiguration configuration;
    private final List<Range> offRanges;
    private Map<Integer, Period> sequence;
    private boolean disabled;

    public BackoffSimulation(Period delay, Period frequency, BackoffConfiguration configuration) {
        this.delay = delay;
        this.frequency = frequency;
        this.configuration = configuration;
        this.offRanges = new LinkedList<>();
        this.sequence = new HashMap<>();
        this.disabled = false;
    }

    public BackoffSimulation disabled() {
        this.disabled = true;
        return this;
    }

    public BackoffSimulation off(int from, int to) {
        this.offRanges.add(new Range(from, to));
        return this;
    }

    public BackoffSimulation off(int from, int to, int statusCode) {
        this.offRanges.add(new Range(from, to, statusCode));
        return this;
    }

    /**
     * Ranges are consumed in the order they were added. Example with backoffSteps 3, enough
     * backonSteps and off(2, 4): iteration 1 waits frequency, 2 and 3 use backoff(1) and
     * backoff(2), 4 has left the range and uses backon(1), and 5 is back at frequency.
     */
    public BackoffSimulation simulate(int lastIteration) {

        final List<Range> offRangesToSimulate = new LinkedList<>(offRanges);
        Range firstBackingOffRange = firstBackingOffRange(offRangesToSimulate);
        boolean backingOn = false;
        int step = 0;

        sequence.put(0, this.delay);

        for (int i = 1; i < lastIteration; i++) {

            if (firstBackingOffRange != null && i >= firstBackingOffRange.from()) {

                if (firstBackingOffRange.contains(i)) {
                    // Right after a backon step the step is held, not raised, so a new failure
                    // resumes at the level that was being eased back from.
                    step = backingOn ? 
                        Math.min(step, configuration.backoffSteps()) :
                        Math.min(step + 1, configuration.backoffSteps());
                    backingOn = false;
                    sequence.put(i, backoff(step));
                } else {
                    // Past the current range: drop it and rewind i, so the same iteration is
                    // checked against the next range or treated as healthy.
                    offRangesToSimulate.remove(0);
                    firstBackingOffRange = firstBackingOffRange(offRangesToSimulate);
                    i -= 1;
                }

            } else {
                // The step is capped at backonSteps() and never goes below zero.
                step = Math.max(Math.min(step - 1, configuration.backonSteps()), 0);
                if (step == 0) {
                    sequence.put(i, this.frequency);
                    backingOn = false;
                } else {
                    sequence.put(i, backon(step));
                    backingOn = true;
                }
            }
        }

        return this;
    }

    public List<Range> failingRanges() {
        return offRanges;
    }

    /**
     * simulate() must have run past this iteration, otherwise no Period is stored for it.
     */
    public long delay(int ithIteration) {
        return sequence.get(ithIteration).inMillis();
    }

    /**
     * The first range holding the iteration wins, otherwise okStatus is returned. A matching range
     * built without a status code fails the test.
     */
    public int statusCode(final int ithIteration, int okStatus) {
        return failingRanges()
            .stream()
            .filter(range -> range.contains(ithIteration))
            .findFirst()
            .orElse(new Range(0, 0, okStatus))
            .statusCode();
    }

    /**
     * After disabled() both backoff and backon collapse to the plain frequency.
     */
    private Period backoff(int step) {
        return disabled ? frequency :
            Period.seconds(this.configuration.backoff().apply(step));
    }

    private Period backon(int step) {
        return disabled ? frequency :
            Period.seconds(this.configuration.backon().apply(step));
    }

    private Range firstBackingOffRange(final List<Range> offRangesToSimulate) {
        return offRangesToSimulate.size() > 0 ? 
            offRangesToSimulate.get(0) : null;
    }
}
