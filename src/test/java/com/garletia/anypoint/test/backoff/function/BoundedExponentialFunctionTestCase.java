/*
 * Checks that BoundedExponentialFunction returns multiplier times base raised to the step, with
 * the step clamped to [minExponent, maxExponent] and optionally passed through a dispersant. It
 * also checks that RangeDispersant keeps values inside its band, that Round turns the result into
 * an integer, and that equals, hashCode and toString reflect the constructor arguments.
 */
package com.garletia.anypoint.test.backoff.function;

import static org.hamcrest.CoreMatchers.allOf;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.anyOf;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.lessThanOrEqualTo;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.garletia.anypoint.backoff.function.BoundedExponentialFunction;
import com.garletia.anypoint.backoff.function.Round;
import com.garletia.anypoint.backoff.function.dispersion.RangeDispersant;
import com.garletia.anypoint.test.backoff.mocks.ControlledDispersant;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.hamcrest.Matcher;
import org.junit.Test;

public class BoundedExponentialFunctionTestCase {

    private static final ControlledDispersant DISPERSANT = new ControlledDispersant();

    /**
     * The minimum and maximum exponents are equal, so EXPONENTIAL_FUNCTION always evaluates with
     * exponent 2. It is used only for the equality, hash and string checks.
     */
    private static final double BASE = 2;
    private static final int MIN_EXPONENT = 2;
    private static final int MAX_EXPONENT = 2;
    private static final double MULTIPLIER = 2;

    private static final BoundedExponentialFunction EXPONENTIAL_FUNCTION =
        new BoundedExponentialFunction(BASE, MIN_EXPONENT, MAX_EXPONENT, MULTIPLIER, DISPERSANT);
    private static final Round ROUND = new Round(EXPONENTIAL_FUNCTION);

    @Test
    public void limitedExponentialFunction() {
        // The exponent is clamped to [0, 2]: -1 becomes 0, giving 1, and 3 becomes 2, giving 4.
        Function<Integer, Double> expBoundedTo4 = exp(2, 0, 2, 1);

        assertThat(expBoundedTo4.apply(0), is(1.0d));
        assertThat(expBoundedTo4.apply(-1), is(1.0d));
        assertThat(expBoundedTo4.apply(1), is(2.0d));
        assertThat(expBoundedTo4.apply(2), is(4.0d));
        assertThat(expBoundedTo4.apply(3), is(4.0d));
    }

    @Test
    public void scaledExponentialFunction() {
        // The multiplier scales every value, so step 1 gives 10 * 2^1 = 20, and a zero multiplier
        // gives zero everywhere.
        Function<Integer, Double> expTimes10 = exp(2, 0, 2, 10);
        Function<Integer, Double> expTimesZero = exp(2, 0, 2, 0);

        assertThat(expTimes10.apply(0), is(10.0d));
        assertThat(expTimes10.apply(-1), is(10.0d));
        assertThat(expTimes10.apply(1), is(20.0d));
        assertThat(expTimes10.apply(2), is(40.0d));
        assertThat(expTimes10.apply(3), is(40.0d));

        assertThat(expTimesZero.apply(3), is(0.0d));
    }

    @Test
    public void scalingNegative() {
        // The sign follows the product: (-2)^0 * -10 = -10 and (-2)^1 * -10 = 20.
        assertThat(exp(2, 0, 2, -10).apply(0), is(-10.0));

        assertThat(exp(-2, 0, 2, -10).apply(0), is(-10.0));
        assertThat(exp(-2, 0, 2, -10).apply(1), is(20.0));
    }

    @Test
    public void dispersion() {
        // Arguments are evaluated left to right, so the dispersed value is computed before
        // lastMultiplier() is read. The test expects this to match the plain function run with the
        // multiplier the dispersant reported. It repeats 1000 times.
        IntStream.range(0, 1000).forEach(i ->
            assertThat("Failed in iteration: " + i,
                dispersantExp(2, 0, 2, 1).apply(2),
                is(exp(2, 0, 2, DISPERSANT.lastMultiplier()).apply(2))
        ));
    }

    @Test
    public void rangeDispersant() {
        double value = 10;
        List<Double> dispersedValues = new ArrayList<>();

        IntStream.range(0, 10000).forEach(i -> {
            // RangeDispersant(0.5, 1) applied to 10 must stay within [5, 10] on every call.
            Double dipersedValue = new RangeDispersant(0.5, 1).apply(value);

            assertThat("Failed in iteration" + i, dipersedValue, isBetween(5, 10));
            dispersedValues.add(dipersedValue);
        });

        // At least one of the 10000 values must differ from 10, so the dispersant does change its
        // input.
        assertThat(dispersedValues, anyOf(hasItem(not(value))));
    }

    @Test
    public void roundedFunction() {
        // The exponent clamps to 0, so the value is 1.5 * 2^0 = 1.5, which Round turns into 2.
        Function<Integer, Integer> roundingFunction =
            new Round(new BoundedExponentialFunction(2, 0, 2, 1.5));

        assertThat(roundingFunction.apply(0), is(2));
    }

    @Test
    public void testEquals() {
        assertEquals(EXPONENTIAL_FUNCTION, EXPONENTIAL_FUNCTION);
        assertEquals(EXPONENTIAL_FUNCTION, new BoundedExponentialFunction(BASE, MIN_EXPONENT, MAX_EXPONENT, MULTIPLIER, DISPERSANT));

        // Each line changes exactly one of base, minimum exponent, maximum exponent and
        // multiplier, so each must take part in equals.
        assertNotEquals(EXPONENTIAL_FUNCTION, new BoundedExponentialFunction(3, MIN_EXPONENT, MAX_EXPONENT, MULTIPLIER, DISPERSANT));
        assertNotEquals(EXPONENTIAL_FUNCTION, new BoundedExponentialFunction(BASE, 3, MAX_EXPONENT, MULTIPLIER, DISPERSANT));
        assertNotEquals(EXPONENTIAL_FUNCTION, new BoundedExponentialFunction(BASE, MIN_EXPONENT, 3, MULTIPLIER, DISPERSANT));
        assertNotEquals(EXPONENTIAL_FUNCTION, new BoundedExponentialFunction(BASE, MIN_EXPONENT, MAX_EXPONENT, 3, DISPERSANT));
        
        assertNotEquals(EXPONENTIAL_FUNCTION, null);

        // Round equality follows the function it wraps.
        assertEquals(ROUND, ROUND);
        assertEquals(ROUND, new Round(EXPONENTIAL_FUNCTION));

        assertNotEquals(ROUND, null);
    }

    @Test
    public void testHashCode() {
        // The expected hash is a fixed constant, so changing which fields feed hashCode, or how
        // they are combined, breaks this check.
        BoundedExponentialFunction NEW_EXPONENTIAL_FUNCTION =
            new BoundedExponentialFunction(BASE, MIN_EXPONENT, MAX_EXPONENT, MULTIPLIER, new ControlledDispersant());

        assertEquals(NEW_EXPONENTIAL_FUNCTION.hashCode(), 1984L);
    }

    @Test
    public void testToString() {
        // The expected text lists base, multiplier, minExponent, maxExponent, then the
        // dispersant's own toString. Round wraps it as Round{function=...}.
        assertEquals(EXPONENTIAL_FUNCTION.toString(), "BoundedExponentialFunction{base=2.0, multiplier=2.0, minExponent=2, maxExponent=2, dispersant=" + DISPERSANT + "}");
        assertEquals(ROUND.toString(), "Round{function=BoundedExponentialFunction{base=2.0, multiplier=2.0, minExponent=2, maxExponent=2, dispersant=" + DISPERSANT + "}}");
    }

    private Function<Integer, Double> exp(double base, int minExponent, int maxExponent, double multiplier) {
        // Uses the four-argument constructor, which takes no dispersant.
        return new BoundedExponentialFunction(base, minExponent, maxExponent, multiplier);
    }

    /**
     * Shares the static DISPERSANT, which the dispersion test reads back through lastMultiplier().
     */
    private Function<Integer, Double> dispersantExp(double base, int minExponent, int maxExponent, double multiplier) {
        return new BoundedExponentialFunction(base, minExponent, maxExponent, multiplier, DISPERSANT);
    }

    private Matcher<Double> isBetween(double min, double max) {
        // Both bounds are inclusive.
        return is(allOf(greaterThanOrEqualTo(min), lessThanOrEqualTo(max)));
    }
}
