/*
 * Unchecked exception raised when a retrier is built with a configuration lacking fast recovery.
 */
package com.garletia.anypoint.retry.exception;

public class RunnableRetrierException extends RuntimeException {

  public RunnableRetrierException(String message) {
    super(message);
  }
}
