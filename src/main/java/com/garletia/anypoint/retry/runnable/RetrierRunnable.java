package com.garletia.anypoint.retry.runnable;

import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;
import com.garletia.anypoint.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.anypoint.backoff.session.BackoffBarrier;
import com.garletia.anypoint.backoff.session.SessionMetadata;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Runs the wrapped runnable: a normal return is a success, a RuntimeException a failure that backs off, so it is
 * retried, and an Error an error, so it is dropped. A failure is dropped too once {@code superseded} answers true.
 */
public class RetrierRunnable extends BackoffRunnable {

  private final Runnable runnable;
  private final RunBarrier barrier;
  private final Consumer<RetrierRunnable> afterRun;

  public RetrierRunnable(BackoffConfiguration configuration, Runnable runnable, BooleanSupplier superseded,
                         Consumer<RetrierRunnable> afterRun) {
    this(configuration, runnable, new RunBarrier(superseded), afterRun);
  }

  private RetrierRunnable(BackoffConfiguration configuration, Runnable runnable, RunBarrier barrier,
                          Consumer<RetrierRunnable> afterRun) {
    super(configuration, barrier);
    this.runnable = runnable;
    this.barrier = barrier;
    this.afterRun = afterRun;
  }

  @Override
  public void run() {
    super.run();
    afterRun.accept(this);
  }

  @Override
  protected SessionMetadata execute() {
    barrier.thrown = null;
    try {
      runnable.run();
    } catch (RuntimeException | Error e) {
      barrier.thrown = e;
    }
    // A plain Runnable reports no session: the barrier judges the run by what it threw.
    return null;
  }

  private static class RunBarrier implements BackoffBarrier {

    private final BooleanSupplier superseded;
    private Throwable thrown;

    private RunBarrier(BooleanSupplier superseded) {
      this.superseded = superseded;
    }

    @Override
    public boolean shouldBackoff(SessionMetadata sessionMetadata, BackoffConfiguration configuration) {
      return thrown != null;
    }

    @Override
    public boolean gotError(SessionMetadata sessionMetadata) {
      return thrown instanceof Error || thrown != null && superseded.getAsBoolean();
    }
  }
}
