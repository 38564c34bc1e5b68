package com.garletia.anypoint.backoff.session;

import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;

/**
 * Judges a run: whether it failed, so polling backs off, or ended with an error.
 */
public interface BackoffBarrier {

  boolean shouldBackoff(SessionMetadata sessionMetadata, BackoffConfiguration configuration);

  default boolean gotError(SessionMetadata sessionMetadata) {
    return false;
  }
}
