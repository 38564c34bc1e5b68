// Stand-in for the Mule test framework's class of this name, which no registry here serves.
package org.mule.tck.junit4.rule;

import com.github.valfirst.slf4jtest.TestLoggerFactory;

import org.junit.rules.ExternalResource;

/**
 * Clears the logging events that slf4j-test captured, before and after each test.
 */
public class LogCleanup extends ExternalResource {

  @Override
  protected void before() {
    TestLoggerFactory.clearAll();
  }

  @Override
  protected void after() {
    TestLoggerFactory.clearAll();
  }
}
