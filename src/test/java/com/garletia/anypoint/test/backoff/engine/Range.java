/*
 * Describes a span of iterations and, optionally, the status code to report inside it.
 */
package com.garletia.anypoint.test.backoff.engine;

import java.util.function.Supplier;

import junit.framework.TestCase;

/**
 * Simple range implementation in the half-open interval [from, to), which always contains from.
 *
 */
public class Range {

    private final int from;
    private final int to;
    private final Supplier<Integer> statusCodeClosure;

    public Range(int from, int to) {
        this(from, to, null);
    }

    /**
     * A null statusCode is allowed, and the test fails only if statusCode() is later called on
     * such a range.
     */
    public Range(int from, int to, Integer statusCode) {
        this.from = from;
        this.to = to;

        if (statusCode != null) statusCodeClosure = () -> statusCode;
        else statusCodeClosure = () -> { TestCase.fail("Status code was requested but has not been set."); return 0; };
    }

    public boolean contains(int i) {
        // The from == i clause keeps from inside even when to <= from, so Range(5, 5) still covers
        // iteration 5.
        return (from <= i && i < to) || from == i;
    }

    public int from() {
        return from;
    }

    public Integer statusCode() {
        return statusCodeClosure.get();
    }

    @Override
    public String toString() {
        return "Range{" +
               "from=" + from +
               ", to=" + to +
               '}';
    }
}
