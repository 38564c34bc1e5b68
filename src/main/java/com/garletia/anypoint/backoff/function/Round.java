/*
 * Adapts a step-to-double function into a step-to-integer one, for use as a whole-second delay.
 */
package com.garletia.anypoint.backoff.function;

import java.util.function.Function;

/**
 * Rounds the wrapped function's result to the nearest whole number.
 */
public class Round implements Function<Integer, Integer> {

  private final Function<Integer, Double> function;

  public Round(Function<Integer, Double> function) {
    this.function = function;
  }

  @Override
  public Integer apply(Integer step) {
    // Math.round rounds halves up, so 4.5 becomes 5 and 4.4 becomes 4; its long result is narrowed
    // to int.
    return (int) Math.round(function.apply(step));
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o != null && getClass() == o.getClass() && function.equals(((Round) o).function);
  }

  @Override
  public int hashCode() {
    return function.hashCode();
  }

  @Override
  public String toString() {
    return "Round{function=" + function + "}";
  }
}
