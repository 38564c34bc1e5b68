/*
 * Checks that the platform client section of GatewayConfiguration reads the outage status codes
 * and the backoff switch from system properties. The two rules set these properties before each
 * test and restore their earlier values after it.
 */
package com.garletia.mule.runtime.gw.api.config;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.is;

import org.junit.Rule;
import org.junit.Test;
import org.mule.tck.junit4.rule.SystemProperty;

public class GatewayConfigurationTestCase {

  @Rule
  public SystemProperty statusCodes = new SystemProperty("anypoint.platform.outages_status_codes", "502, 503,504");

  @Rule
  public SystemProperty backoffEnabled = new SystemProperty("anypoint.platform.backoff_enabled", "false");

  @Test
  public void platformClientReadsItsProperties() {
    GatewayConfiguration.PlatformClientConfiguration platformClient = new GatewayConfiguration().platformClient();

    assertThat(platformClient.getOutagesStatusCodes(), contains(502, 503, 504));
    assertThat(platformClient.backoffEnabled(), is(false));
  }

  @Test
  public void platformClientDefaultsWhenUnset() {
    // Clearing the properties here is undone afterwards by the rules, which restore or clear each
    // property, so no other test sees it.
    System.clearProperty("anypoint.platform.outages_status_codes");
    System.clearProperty("anypoint.platform.backoff_enabled");
    GatewayConfiguration.PlatformClientConfiguration platformClient = new GatewayConfiguration().platformClient();

    assertThat(platformClient.getOutagesStatusCodes(), is(empty()));
    assertThat(platformClient.backoffEnabled(), is(true));
  }
}
