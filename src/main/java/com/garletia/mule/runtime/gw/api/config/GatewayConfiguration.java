/*
 * Reads platform client settings from system properties on each getter call, so a property changed
 * later is seen by the next call.
 */
package com.garletia.mule.runtime.gw.api.config;

import static java.util.Collections.emptyList;
import static java.util.stream.Collectors.toList;

import java.util.Arrays;
import java.util.List;

/**
 * The gateway's settings, read from system properties.
 */
public class GatewayConfiguration {

  public PlatformClientConfiguration platformClient() {
    return new PlatformClientConfiguration();
  }

  public static class PlatformClientConfiguration {

    private static final String OUTAGES_STATUS_CODES = "anypoint.platform.outages_status_codes";
    private static final String BACKOFF_ENABLED = "anypoint.platform.backoff_enabled";

    /**
     * Comma-separated; none when unset.
     */
    public List<Integer> getOutagesStatusCodes() {
      String statusCodes = System.getProperty(OUTAGES_STATUS_CODES);
      // Entries are trimmed before parsing, so "503, 504" gives [503, 504]; a non-numeric entry
      // throws NumberFormatException.
      return statusCodes == null ? emptyList()
          : Arrays.stream(statusCodes.split(",")).map(String::trim).map(Integer::valueOf).collect(toList());
    }

    /**
     * True when unset.
     */
    public boolean backoffEnabled() {
      // Any value other than true, ignoring case, gives false.
      return Boolean.parseBoolean(System.getProperty(BACKOFF_ENABLED, "true"));
    }
  }
}
