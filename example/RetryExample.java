import com.garletia.anypoint.backoff.scheduler.factory.VariableExecutorBackoffSchedulerFactory;
import com.garletia.anypoint.retry.BackoffRunnableRetrier;
import com.garletia.anypoint.retry.RunnableRetrier;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Retries a task that fails the number of times given as the first argument (2 when none), then succeeds. The
 * retrier backs off between attempts and shuts its executor down once no task is left, which ends the program.
 */
public class RetryExample {

  public static void main(String[] args) {
    int failures = args.length > 0 ? Integer.parseInt(args[0]) : 2;
    GatewayConfiguration.PlatformClientConfiguration platformClient = new GatewayConfiguration().platformClient();

    RunnableRetrier<String> retrier =
        new BackoffRunnableRetrier.Builder("retry-example", platformClient.getOutagesStatusCodes(),
                                           platformClient.backoffEnabled())
                                               .scheduler(new VariableExecutorBackoffSchedulerFactory(),
                                                          BackoffRunnableRetrier.zeroDelayOnScheduling())
                                               .build();

    AtomicInteger attempts = new AtomicInteger();
    long start = System.currentTimeMillis();
    retrier.scheduleRetry("example", () -> {
      int attempt = attempts.incrementAndGet();
      long elapsed = System.currentTimeMillis() - start;
      if (attempt <= failures) {
        System.out.println("Attempt " + attempt + " at " + elapsed + " ms: failed");
        throw new IllegalStateException("attempt " + attempt + " failed");
      }
      System.out.println("Attempt " + attempt + " at " + elapsed + " ms: succeeded");
    });
  }
}
