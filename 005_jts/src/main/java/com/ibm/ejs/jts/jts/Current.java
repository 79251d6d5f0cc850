/*
 * Keeps each thread's transaction as a ControlImpl in a ThreadLocal, so every static method works
 * on the calling thread's transaction alone. begin gets a new control from Jts.begin and can arm a
 * timer that later marks it rollback-only. commit and rollback end it through the control's
 * Terminator, which calls the CoordinatorImpl, and then clear the thread. suspend and resume hand
 * a control from one thread to another. Local gives the CosTransactions Current interface by
 * forwarding each call to these static methods, so one instance serves every thread.
 */
package com.ibm.ejs.jts.jts;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Timer;
import java.util.TimerTask;

import org.omg.CORBA.LocalObject;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.InvalidControl;
import org.omg.CosTransactions.NoTransaction;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionsUnavailable;

/**
 * The transaction of each thread.  A thread has at most one; begin starts
 * it, suspend and resume move it between threads, and commit and rollback
 * end it and leave the thread without one.
 */
public class Current
{
    private static final TraceComponent tc = Tr.register(Current.class);

    private static final ThreadLocal control = new ThreadLocal();

    /**
     * Seconds after which a transaction begun by the thread is marked
     * rollback-only; 0 for none.
     */
    private static final ThreadLocal timeout = new ThreadLocal();

    private static Timer timer;

    public static void begin() throws SubtransactionsUnavailable
    {
        // A thread already holding a transaction cannot begin another; nesting would be a
        // subtransaction, which this service refuses.
        if (control.get() != null)
            throw new SubtransactionsUnavailable();
        final ControlImpl c = Jts.begin();
        control.set(c);
        Tr.event(tc, "begin", c.coord);
        // The timeout is the beginning thread's own setting; 0 or a negative value arms no timer.
        int seconds = get_timeout();
        if (seconds > 0) {
            // One daemon Timer is created lazily and shared by all threads, so it never keeps the
            // JVM alive.
            synchronized (Current.class) {
                if (timer == null)
                    timer = new Timer(true);
            }
            // The task only marks the transaction rollback-only; the later commit sees the mark
            // and rolls back. If the transaction has already completed, rollback_only throws
            // Inactive, which is ignored. For example, set_timeout(30) schedules the task after
            // 30000 ms.
            timer.schedule(new TimerTask() {
                public void run() {
                    try {
                        c.coord.rollback_only();
                        Tr.event(tc, "Transaction timed out", c.coord);
                    } catch (Inactive e) {
                    }
                }
            }, seconds * 1000L);
        }
    }

    public static void commit(boolean reportHeuristics)
        throws NoTransaction, HeuristicMixed, HeuristicHazard
    {
        ControlImpl c = (ControlImpl) control.get();
        if (c == null)
            throw new NoTransaction();
        // the synchronizations' before_completion work belongs to the transaction
        try {
            c.term.commit(reportHeuristics);
        } finally {
            // The thread is cleared even when commit throws TRANSACTION_ROLLEDBACK or a heuristic
            // exception, so it never keeps a finished transaction.
            control.set(null);
        }
    }

    public static void rollback() throws NoTransaction
    {
        // The control is taken off the thread before the abort, so the after_completion calls run
        // with no transaction on the thread.
        ControlImpl c = (ControlImpl) suspend();
        if (c == null)
            throw new NoTransaction();
        c.term.rollback();
    }

    public static void rollback_only() throws NoTransaction
    {
        ControlImpl c = (ControlImpl) control.get();
        if (c == null)
            throw new NoTransaction();
        try {
            c.coord.rollback_only();
        } catch (Inactive e) {
            // Inactive means the coordinator is already completing, so it is reported as if the
            // thread had no transaction.
            throw new NoTransaction();
        }
    }

    public static Status get_status()
    {
        ControlImpl c = (ControlImpl) control.get();
        return c == null ? Status.StatusNoTransaction : c.coord.get_status();
    }

    public static String get_transaction_name()
    {
        ControlImpl c = (ControlImpl) control.get();
        return c == null ? null : c.coord.get_transaction_name();
    }

    public static void set_timeout(int seconds)
    {
        // The setting is per thread and affects only transactions this thread begins afterwards.
        timeout.set(new Integer(seconds));
    }

    public static int get_timeout()
    {
        Integer seconds = (Integer) timeout.get();
        return seconds == null ? 0 : seconds.intValue();
    }

    public static Control get_control()
    {
        return (Control) control.get();
    }

    public static Control suspend()
    {
        // With no transaction this returns null and leaves the thread empty.
        Control c = (Control) control.get();
        control.set(null);
        return c;
    }

    /**
     * Make c the thread's transaction; null leaves the thread without one.
     */
    public static void resume(Control c) throws InvalidControl
    {
        // Only this service's ControlImpl is accepted, which keeps the ControlImpl casts in the
        // other methods valid. Any control already on the thread is replaced without being
        // suspended.
        if (c != null && !(c instanceof ControlImpl))
            throw new InvalidControl();
        control.set(c);
    }

    /**
     * The CosTransactions Current of the service, over the static methods.
     */
    static class Local extends LocalObject implements org.omg.CosTransactions.Current
    {
        public void begin() throws SubtransactionsUnavailable
        {
            Current.begin();
        }

        public void commit(boolean reportHeuristics)
            throws NoTransaction, HeuristicMixed, HeuristicHazard
        {
            Current.commit(reportHeuristics);
        }

        public void rollback() throws NoTransaction
        {
            Current.rollback();
        }

        public void rollback_only() throws NoTransaction
        {
            Current.rollback_only();
        }

        public Status get_status()
        {
            return Current.get_status();
        }

        public String get_transaction_name()
        {
            return Current.get_transaction_name();
        }

        public void set_timeout(int seconds)
        {
            Current.set_timeout(seconds);
        }

        public int get_timeout()
        {
            return Current.get_timeout();
        }

        public Control get_control()
        {
            return Current.get_control();
        }

        public Control suspend()
        {
            return Current.suspend();
        }

        public void resume(Control c) throws InvalidControl
        {
            Current.resume(c);
        }
    }
}
