// Stand-in for the Mule test framework's class of this name, which no registry here serves.
package org.mule.tck.junit4.rule;

import org.junit.rules.ExternalResource;

/**
 * Sets a system property before a test, or a class of tests, and restores its old value after.
 */
public class SystemProperty extends ExternalResource {

  private final String name;
  private final String value;
  private String oldValue;

  public SystemProperty(String name, String value) {
    this.name = name;
    this.value = value;
  }

  @Override
  protected void before() {
    oldValue = System.setProperty(name, value);
  }

  @Override
  protected void after() {
    if (oldValue == null) {
      System.clearProperty(name);
    } else {
      System.setProperty(name, oldValue);
    }
  }
}
