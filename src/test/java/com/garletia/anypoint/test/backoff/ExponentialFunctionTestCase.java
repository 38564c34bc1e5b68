/*
 * Unit tests pin down how BoundedExponentialFunction turns an integer exponent into a double. The
 * tests expect the exponent to be clamped between its minimum and maximum, the base raised to it,
 * and the result scaled by the multiplier. Helper factories build functions with and without the
 * shared controlled dispersant. Further tests check that RangeDispersant keeps values within its
 * fractional range and that Round turns the double result into an integer.
 */
package com.garletia.anypoint.test.backoff;

import static org.hamcrest.CoreMatchers.allOf;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.anyOf;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.lessThanOrEqualTo;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.core.Is.is;

import com.garletia.anypoint.backoff.function.BoundedExponentialFunction;
import com.garletia.anypoint.backoff.function.Round;
import com.garletia.anypoint.backoff.function.dispersion.RangeDispersant;
import com.garletia.anypoint.test.backoff.mocks.ControlledDispersant;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.hamcrest.Matcher;
import org.junit.Before;
import org.junit.Test;

public class ExponentialFunctionTestCase {

    private ControlledDispersant dispersant;

    @Before
    public void setUp() {
        // A new dispersant for each test keeps lastMultiplier from carrying over from another
        // test.
        dispersant = new ControlledDispersant();
    }

    @Test
    public void limitedExponentialFunction() {
        Function<Integer, Double> expBoundedTo4 = exp(2, 0, 2, 1);
        assertThat(expBoundedTo4.apply(0), is(1D));
        // An exponent below the minimum of 0 is expected to act as 0, giving 2^0 = 1.
        assertThat(expBoundedTo4.apply(-1), is(1D));
        assertThat(expBoundedTo4.apply(1), is(2D));
        assertThat(expBoundedTo4.apply(2), is(4D));
        // This should cap at the max.
        assertThat(expBoundedTo4.apply(3), is(4D));
    }

    @Test
    public void scaledExponentialFunction() {
        Function<Integer, Double> expTimes10 = exp(2, 0, 2, 10);
        Function<Integer, Double> expTimesZero = exp(2, 0, 2, 0);
        assertThat(expTimes10.apply(0), is(10D));
        assertThat(expTimes10.apply(-1), is(10D));
        assertThat(expTimes10.apply(1), is(20D));
        // 2^2 times 10 gives 40.
        assertThat(expTimes10.apply(2), is(40D));
        // This should cap at the max.
        assertThat(expTimes10.apply(3), is(40D));
        // Check that scaling by 0 is also possible.
        assertThat(expTimesZero.apply(3), is(0D));
    }

    @Test
    public void scalingNegative() {
        assertThat(exp(2, 0, 2, -10).apply(0), is(-10D));
        // Exponent 0 gives 1 whatever the base, so the result is just the multiplier.
        assertThat(exp(-2, 0, 2, -10).apply(0), is(-10D));
        // (-2)^1 times -10 gives 20, so the signs of base and multiplier combine.
        assertThat(exp(-2, 0, 2, -10).apply(1), is(20D));
    }

    @Test
    public void dispersion() {
        // Arguments are evaluated left to right, so the dispersed call runs first and
        // lastMultiplier then reports the multiplier it just used; the expected value is 2^2 times
        // that multiplier, checked over 1000 calls.
        IntStream.range(0, 1000)
                 .forEach(i -> assertThat("Failed in iteration: " + i,
                                          dispersantExp(2, 0, 2, 1).apply(2),
                                          is(exp(2, 0, 2, dispersant.lastMultiplier()).apply(2))));

    }

    @Test
    public void rangeDispersant() {
        double value = 10;
        List<Double> dispersedValues = new ArrayList<>();
        IntStream.range(0, 10000)
                 .forEach(i -> {
                     // A factor range of 0.5 to 1.0 applied to 10 is expected to give 5 to 10
                     // inclusive.
                     Double dipersedValue = new RangeDispersant(0.5, 1.0).apply(value);
                     assertThat("Failed in iteration" + i, dipersedValue, isBetween(5, 10));
                     dispersedValues.add(dipersedValue);
                 });

        // At least one of the 10000 values must differ from 10, so a dispersant that always
        // returns its input fails.
        assertThat(dispersedValues, anyOf(hasItem(not(value))));
    }

    @Test
    public void roundedFunction() {
        // 2^0 times 1.5 gives 1.5, which is expected to round to 2.
        Function<Integer, Integer> roundingFunction = new Round(new BoundedExponentialFunction(2, 0, 2, 1.5));
        assertThat(roundingFunction.apply(0), is(2));
    }

    private Function<Integer, Double> exp(double base, int minExponent, int maxExponent, double multiplier) {
        return new BoundedExponentialFunction(base, minExponent, maxExponent, multiplier);
    }

    private Function<Integer, Double> dispersantExp(double base,
                                                    int minExponent,
                                                    int maxExponent,
                                                    double multiplier) {

        // Passing the shared dispersant lets a test read lastMultiplier after calling the
        // function.
        return new BoundedExponentialFunction(base, minExponent, maxExponent, multiplier, dispersant);
    }

    /**
     * Both ends of the range are inclusive.
     */
    private Matcher<Double> isBetween(double min, double max) {
        return is(allOf(greaterThanOrEqualTo(min),
                        lessThanOrEqualTo(max)));
    }
}
