/*
 * Acts as a ScheduledExecutorService that runs nothing itself. schedule(Runnable, ...) wraps its
 * arguments in a ScheduledTask and passes it to each observer, and shutdown sets a flag before
 * notifying them. Whether and when a task runs depends only on the observers. Every other executor
 * method throws UnsupportedOperationException.
 */
package com.garletia.anypoint.tests.scheduler;

import com.garletia.anypoint.tests.scheduler.observer.ExecutorObserver;
import com.garletia.anypoint.tests.scheduler.observer.ScheduledTask;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Never runs a task itself: it hands each scheduled task to its observers, in the order given, and tells them of a
 * shutdown. It still takes tasks after a shutdown.
 */
public class ObservableScheduledExecutorService extends AbstractExecutorService implements ScheduledExecutorService {

  private final List<ExecutorObserver> observers;
  /**
   * Only shutdown sets this flag and nothing clears it, so isShutdown stays true from then on.
   */
  private boolean shutdown;

  public ObservableScheduledExecutorService(ExecutorObserver... observers) {
    this.observers = Arrays.asList(observers);
  }

  @Override
  public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
    // Period is 0 for a one-shot schedule, and observers get the delay and unit unconverted:
    // schedule(r, 5, SECONDS) gives delay 5 with unit SECONDS.
    ScheduledTask task = new ScheduledTask(command, delay, 0, unit);
    // Observers are called in constructor order on the caller's thread, so an observer that runs
    // tasks can run this one before later observers see it.
    observers.forEach(observer -> observer.scheduled(task));
    return null;
  }

  @Override
  public void shutdown() {
    shutdown = true;
    observers.forEach(ExecutorObserver::shutdown);
  }

  @Override
  public boolean isShutdown() {
    return shutdown;
  }

  @Override
  public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<Runnable> shutdownNow() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isTerminated() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean awaitTermination(long timeout, TimeUnit unit) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void execute(Runnable command) {
    throw new UnsupportedOperationException();
  }
}
