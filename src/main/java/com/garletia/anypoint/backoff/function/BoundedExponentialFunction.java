/*
 * Computes a delay from a step number as a clamped exponential with optional jitter. It has value
 * semantics, so functions with the same parameters compare and hash as equal.
 */
package com.garletia.anypoint.backoff.function;

import static java.util.function.Function.identity;

import java.util.Objects;
import java.util.function.Function;

/**
 * multiplier * base^step, with the step clamped to [minExponent, maxExponent], then dispersed.
 */
public class BoundedExponentialFunction implements Function<Integer, Double> {

  private final double base;
  private final double multiplier;
  private final int minExponent;
  private final int maxExponent;
  private final Function<Double, Double> dispersant;

  public BoundedExponentialFunction(double base, int minExponent, int maxExponent, double multiplier) {
    this(base, minExponent, maxExponent, multiplier, identity());
  }

  public BoundedExponentialFunction(double base, int minExponent, int maxExponent, double multiplier,
                                    Function<Double, Double> dispersant) {
    this.base = base;
    this.multiplier = multiplier;
    this.minExponent = minExponent;
    this.maxExponent = maxExponent;
    this.dispersant = dispersant;
  }

  @Override
  public Double apply(Integer step) {
    // Clamps the step, not the result: with bounds 0 and 10, step 12 uses exponent 10 and step -1
    // uses exponent 0.
    int exponent = Math.max(Math.min(step, maxExponent), minExponent);
    // Jitter scales the whole product. The four-argument constructor passes identity, which leaves
    // it unchanged, so base 2, multiplier 1.5 and step 3 give exactly 12.0.
    return dispersant.apply(multiplier * Math.pow(base, exponent));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BoundedExponentialFunction that = (BoundedExponentialFunction) o;
    // Dispersants are compared with their own equals. Two instances with equal RangeDispersant
    // bounds are therefore equal, even though their results are random.
    return Double.compare(that.base, base) == 0 && Double.compare(that.multiplier, multiplier) == 0
        && minExponent == that.minExponent && maxExponent == that.maxExponent
        && Objects.equals(dispersant, that.dispersant);
  }

  @Override
  public int hashCode() {
    int result = Double.hashCode(base);
    result = 31 * result + Double.hashCode(multiplier);
    result = 31 * result + minExponent;
    result = 31 * result + maxExponent;
    result = 31 * result + Objects.hashCode(dispersant);
    return result;
  }

  @Override
  public String toString() {
    return "BoundedExponentialFunction{base=" + base + ", multiplier=" + multiplier + ", minExponent=" + minExponent
        + ", maxExponent=" + maxExponent + ", dispersant=" + dispersant + "}";
  }
}
