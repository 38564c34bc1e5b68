/*
 * A dispersion function for tests whose output is predictable from the number of calls made so
 * far.
 */
package com.garletia.anypoint.test.backoff.mocks;

import java.util.Objects;
import java.util.function.Function;

public class ControlledDispersant implements Function<Double, Double> {

  int lastMultiplier = 0;

  public int lastMultiplier() {
    return lastMultiplier;
  }

  @Override
  public Double apply(Double value) {
    // The counter rises before the multiply, so inputs of 5.0 return 5.0 on the first call, then
    // 10.0.
    lastMultiplier++;
    return value * lastMultiplier;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ControlledDispersant that = (ControlledDispersant) o;
    // Equality and hash depend only on the call count.
    return lastMultiplier == that.lastMultiplier;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(lastMultiplier);
  }
}
