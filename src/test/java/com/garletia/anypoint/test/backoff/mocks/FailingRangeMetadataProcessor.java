/*
 * A backoff barrier for tests that reports backoff on chosen calls. Each shouldBackoff call
 * advances a counter and answers true when any configured Range contains the new value; the
 * metadata and configuration are ignored.
 */
package com.garletia.anypoint.test.backoff.mocks;

import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;
import com.garletia.anypoint.backoff.session.BackoffBarrier;
import com.garletia.anypoint.backoff.session.SessionMetadata;
import com.garletia.anypoint.test.backoff.engine.Range;

import java.util.List;

public class FailingRangeMetadataProcessor implements BackoffBarrier {

  private final List<Range> failingRanges;
  private int iteration;

  public FailingRangeMetadataProcessor(List<Range> failingRanges) {
    this.failingRanges = failingRanges;
    this.iteration = 0;
  }

  @Override
  public boolean shouldBackoff(SessionMetadata sessionMetadata, BackoffConfiguration configuration) {
    // The counter rises before the check, so the first call tests 1. An empty list never backs
    // off.
    iteration++;
    return failingRanges.stream().anyMatch(range -> range.contains(iteration));
  }

  public boolean gotError(SessionMetadata sessionMetadata) {
    return false;
  }
}
