// Stand-in for the Mule test framework's class of this name, which no registry here serves.
package org.mule.tck.junit4;

/**
 * The base class of Mule test cases; the tests here need nothing of it.
 */
public abstract class AbstractMuleTestCase {
}
