package com.garletia.anypoint.tests.logger;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;

/**
 * Expected log arguments that match a kind of value rather than one value.
 */
public class MockLogger {

  public static Matcher<Object> aNumber() {
    return instanceOf(Number.class);
  }

  public static Matcher<Object> instanceOf(Class<?> type) {
    return Matchers.instanceOf(type);
  }
}
