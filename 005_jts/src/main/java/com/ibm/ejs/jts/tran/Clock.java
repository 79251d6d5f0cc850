package com.ibm.ejs.jts.tran;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The time source of the service.  An alarm calls the service's alarm
 * method from a timer thread once its delay has passed.
 */
class Clock
{
  private final ScheduledExecutorService timer =
    Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "TranClock");
        t.setDaemon(true);
        return t;
      }
    });

  /**
   * Milliseconds since the epoch.
   */
  long getTime()
  {
    return System.currentTimeMillis();
  }

  /**
   * Call service.alarm() after delay milliseconds.
   */
  void setAlarm(long delay, final TransactionService service)
  {
    timer.schedule(new Runnable() {
      public void run() { service.alarm(); }
    }, delay, TimeUnit.MILLISECONDS);
  }
}
