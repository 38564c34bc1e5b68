/*
 * Checks the value behaviour of a RangeDispersant over the bounds 1 and 2: equality, a fixed hash
 * and its text form.
 */
package com.garletia.anypoint.test.backoff.function.dispersion;

import com.garletia.anypoint.backoff.function.dispersion.RangeDispersant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class RangeDispersantTestCase {

  private static final RangeDispersant RANGE_DISPERSANT = new RangeDispersant(1,2);

  @Test
  public void testEquals()
  {
    assertEquals(RANGE_DISPERSANT, RANGE_DISPERSANT);
    assertEquals(RANGE_DISPERSANT, new RangeDispersant(1,2));
    // Changing only the lower bound here, or only the upper one below, must make the instances
    // unequal.
    assertNotEquals(RANGE_DISPERSANT, new RangeDispersant(2,2));
    assertNotEquals(RANGE_DISPERSANT, new RangeDispersant(1,3));
    assertNotEquals(RANGE_DISPERSANT, null);
  }

  @Test
  public void testHashCode()
  {
    // The hash for bounds 1 and 2 is pinned, so any change to how it is computed fails this check.
    assertEquals(RANGE_DISPERSANT.hashCode(), -32505856);
  }

  @Test
  public void testToString()
  {
    // The integer bounds print as 1.0 and 2.0, so they are held as doubles.
    assertEquals(RANGE_DISPERSANT.toString(), "RangeDispersant{from=1.0, to=2.0}");
  }
}
