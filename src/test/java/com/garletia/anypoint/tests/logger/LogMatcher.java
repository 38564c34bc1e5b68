/*
 * Builds a Hamcrest matcher that compares a captured slf4j-test logging event with an expected
 * one. logMatches wraps the expected event, and matchesSafely checks level, message and argument
 * count before comparing the arguments pairwise through matches.
 */
package com.garletia.anypoint.tests.logger;

import com.github.valfirst.slf4jtest.LoggingEvent;

import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches a logging event on level, message and arguments. An expected argument that is a Matcher, such as
 * {@link MockLogger#aNumber()}, matches any argument it accepts.
 */
public class LogMatcher extends TypeSafeMatcher<LoggingEvent> {

  private final LoggingEvent expected;

  private LogMatcher(LoggingEvent expected) {
    this.expected = expected;
  }

  public static Matcher<LoggingEvent> logMatches(LoggingEvent expected) {
    return new LogMatcher(expected);
  }

  @Override
  protected boolean matchesSafely(LoggingEvent actual) {
    List<Object> expectedArguments = expected.getArguments();
    List<Object> actualArguments = actual.getArguments();
    // The size check comes first so the walk by index never reads past the shorter list; with no
    // arguments on either side, allMatch over an empty range is true.
    return expected.getLevel() == actual.getLevel() && expected.getMessage().equals(actual.getMessage())
        && expectedArguments.size() == actualArguments.size()
        && IntStream.range(0, expectedArguments.size())
            .allMatch(i -> matches(expectedArguments.get(i), actualArguments.get(i)));
  }

  private static boolean matches(Object expected, Object actual) {
    // Only the expected side is tested for being a Matcher, and two null arguments count as equal
    // through Objects.equals.
    return expected instanceof Matcher ? ((Matcher<?>) expected).matches(actual) : Objects.equals(expected, actual);
  }

  @Override
  public void describeTo(Description description) {
    description.appendValue(expected);
  }
}
