/*
 * Holds a fixed set of backoff settings assembled by the nested Builder: whether backoff is on,
 * whether fast recovery applies, how many steps each phase has and, for each phase, a function
 * from step number to whole seconds. The builder keeps each phase's step count and function in
 * line, because one steps value both sets the count and caps the function's exponent. The delay
 * therefore stops growing at the last step.
 */
package com.garletia.anypoint.backoff.configuration;

import com.garletia.anypoint.backoff.function.BoundedExponentialFunction;
import com.garletia.anypoint.backoff.function.Round;
import com.garletia.anypoint.backoff.function.dispersion.RangeDispersant;

import java.util.function.Function;

/**
 * How far a polled endpoint backs off while it fails and backs on while it recovers: the delay of each step, in
 * seconds, and how many steps each phase has.
 */
public class BackoffConfiguration {

  private final boolean enabled;
  private final boolean fastRecovery;
  private final int backoffSteps;
  private final int backonSteps;
  private final Function<Integer, Integer> backoffFunction;
  private final Function<Integer, Integer> backonFunction;

  protected BackoffConfiguration(Builder builder) {
    this.enabled = builder.enabled;
    this.fastRecovery = builder.fastRecovery;
    this.backoffSteps = builder.backoffSteps;
    this.backonSteps = builder.backonSteps;
    this.backoffFunction = builder.backoffFunction;
    this.backonFunction = builder.backonFunction;
  }

  public boolean enabled() {
    return enabled;
  }

  /**
   * With fast recovery a success ends backing off at once, with no backing on.
   */
  public boolean fastRecovery() {
    return fastRecovery;
  }

  public int backoffSteps() {
    return backoffSteps;
  }

  public int backonSteps() {
    return backonSteps;
  }

  public Function<Integer, Integer> backoff() {
    return backoffFunction;
  }

  public Function<Integer, Integer> backon() {
    return backonFunction;
  }

  public static class Builder {

    private static final double BASE = 2.0;
    private static final double MULTIPLIER = 1.0;
    private static final int STEPS = 10;

    private final boolean enabled;
    private boolean fastRecovery;
    private int backoffSteps = STEPS;
    private int backonSteps = STEPS;
    /**
     * Default backoff delay is round(2^min(step, 10) times a factor from 0.6 up to 1). Step 3
     * gives 8 times that factor, 4.8 to 8, so 5 to 8 seconds. From step 10 on it stays between 614
     * and 1024 seconds.
     */
    private Function<Integer, Integer> backoffFunction = function(BASE, MULTIPLIER, STEPS, new RangeDispersant(0.6, 1));
    /**
     * Backing on follows the same curve with a wider spread, so step 3 gives 2.4 to 8, rounded to
     * 2 to 8 seconds.
     */
    private Function<Integer, Integer> backonFunction = function(BASE, MULTIPLIER, STEPS, new RangeDispersant(0.3, 1));

    public Builder(boolean enabled) {
      this.enabled = enabled;
    }

    public Builder backoff(double base, double multiplier, int steps, Function<Double, Double> dispersant) {
      this.backoffSteps = steps;
      this.backoffFunction = function(base, multiplier, steps, dispersant);
      return this;
    }

    public Builder backon(double base, double multiplier, int steps, Function<Double, Double> dispersant) {
      this.backonSteps = steps;
      this.backonFunction = function(base, multiplier, steps, dispersant);
      return this;
    }

    public Builder fastRecovery() {
      this.fastRecovery = true;
      return this;
    }

    public BackoffConfiguration build() {
      return new BackoffConfiguration(this);
    }

    /**
     * The exponent runs from 0 to steps, so step 0 yields the multiplier itself before dispersion
     * and rounding.
     */
    private static Function<Integer, Integer> function(double base, double multiplier, int steps,
                                                       Function<Double, Double> dispersant) {
      return new Round(new BoundedExponentialFunction(base, 0, steps, multiplier, dispersant));
    }
  }
}
