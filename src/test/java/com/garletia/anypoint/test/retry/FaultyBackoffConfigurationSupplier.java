package com.garletia.anypoint.test.retry;

import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;

import java.util.function.Supplier;

/**
 * Supplies a backoff configuration that is not of fast recovery, which a retrier refuses.
 */
public class FaultyBackoffConfigurationSupplier implements Supplier<BackoffConfiguration> {

  @Override
  public BackoffConfiguration get() {
    return new BackoffConfiguration.Builder(true).build();
  }
}
