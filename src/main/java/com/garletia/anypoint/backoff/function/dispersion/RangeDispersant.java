/*
 * Adds random jitter to a value by scaling it within a fixed range, with value equality on the
 * range bounds.
 */
package com.garletia.anypoint.backoff.function.dispersion;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

/**
 * Multiplies a value by a factor drawn uniformly from [from, to].
 */
public class RangeDispersant implements Function<Double, Double> {

  private final double from;
  private final double to;

  public RangeDispersant(double from, double to) {
    this.from = from;
    this.to = to;
  }

  @Override
  public Double apply(Double value) {
    // nextDouble lies in [0, 1), so the factor runs from the from bound up to just below to. With
    // 0.6 and 1, a value of 8 becomes at least 4.8 and stays under 8.
    return value * (from + ThreadLocalRandom.current().nextDouble() * (to - from));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RangeDispersant that = (RangeDispersant) o;
    return Double.compare(that.from, from) == 0 && Double.compare(that.to, to) == 0;
  }

  @Override
  public int hashCode() {
    return 31 * Double.hashCode(from) + Double.hashCode(to);
  }

  @Override
  public String toString() {
    return "RangeDispersant{from=" + from + ", to=" + to + "}";
  }
}
