package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * `event block' An event blocker object provides for an event thread
 * to stall itself until an event signal is delivered to the same
 * object.  The signal is guaranteed not to be missed; if the signal
 * occurs first, the blocked thread won't wait.
 */

class EventBlockEvent
{
  private static final TraceComponent tc = Tr.register(EventBlockEvent.class);

  Trec t;
  boolean signaled;

  static int debugAnomalies = 0;

  EventBlockEvent(Trec t_) {
    t = t_; signaled = false;
  }

  /**
   * Block the calling thread until signaled.  Note that if signal
   * comes before block(), it will not wait.
   *
   * Block is called with the event block structure sync'ed and one
   * entrance lock held.  Here we (1) release the entrance
   * lock, (2) wait until the event block structure really is
   * signaled, and (3) (re-)claim the entrance lock.
   */
  synchronized protected void block()
    {
      Tr.entry(tc, "block", this);
      // The entrance lock is released before waiting so the signalling thread can take it. wait()
      // releases only this object's monitor.
      t.unlockRef();
      if (t.service.debugBlocker == null) {
        // The loop rechecks signaled after every return from wait, including interrupts. If wakeup
        // already ran, signaled is true and no wait happens.
        while (!signaled) 
          try {
            this.wait();
          } catch (InterruptedException e) {
            if (t.service.debugBlocker != null) {
              System.out.println("block wait interrupted");
              e.printStackTrace();
            }
          }
      } else {
        t.service.debugBlocker.block();
        if (!signaled) {
          System.out.println("Debugging Block returned early");
          // The counter is static, so early returns from all blockers add up. The 101st one throws
          // Fatal.
          if (++debugAnomalies > 100)
            throw new Fatal("Too many block errors");
        }
      }

      t.relockDeref();
      Tr.exit(tc, "block");
    }

  /**
   * Wake the thread blocked on this structure.
   */
  synchronized protected void wakeup()
  {
    Tr.entry(tc, "wakeup", this);
    signaled = true;
    notifyAll();
    if (t.service.debugBlocker != null)
      t.service.debugBlocker.wakeup();
    Tr.exit(tc, "wakeup");
  }
}
