package com.garletia.mule.runtime.gw.api.time.period;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

/**
 * A span of time, held in milliseconds: two periods are equal when they last as long, whatever unit made them.
 */
public class Period {

  private final long millis;

  private Period(long millis) {
    this.millis = millis;
  }

  public static Period seconds(long seconds) {
    return new Period(SECONDS.toMillis(seconds));
  }

  public static Period millis(long millis) {
    return new Period(millis);
  }

  public long inSeconds() {
    return MILLISECONDS.toSeconds(millis);
  }

  public long inMillis() {
    return millis;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Period && millis == ((Period) o).millis;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(millis);
  }

  @Override
  public String toString() {
    return "Period{" + millis + " ms}";
  }
}
