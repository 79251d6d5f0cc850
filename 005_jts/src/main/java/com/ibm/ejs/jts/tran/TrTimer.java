package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.Util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Two-stage timer. add queues an entry with a delay relative to a start not yet fixed. post, at
 * execute time, makes it absolute and moves it to the posted list. whereabouts always names the
 * Vector holding the entry, so remove needs no search.
 */
final class TrTimer {

    private final static TraceComponent tc =
    Tr.register(TrTimer.class);

    TransactionService tran;
    Vector   postedTimeoutList;
    Vector   unpostedTimeoutList;
    Clock    clock;

    // The time at which next alarm is due.
    long     nextAlarmTime;

    //------------------------------------------------------------------------
    // Initialize the timer with empty alarm lists.
    //------------------------------------------------------------------------
    TrTimer(Clock clock, TransactionService transService) {
        this.postedTimeoutList = new Vector();
        this.unpostedTimeoutList = new Vector();
        this.nextAlarmTime = 0;
        this.clock = clock;
        this.tran = transService;
    }

    //------------------------------------------------------------------------
    //
    // Add an new entry to the timer list.
    //------------------------------------------------------------------------
    synchronized Object add(Object triggerData,
                  long triggerTime,
                  TimeoutInterface triggerFunction)
    {
        TimerEvent timerEvent = new TimerEvent();
        timerEvent.triggerFunction = triggerFunction;
        timerEvent.triggerData     = triggerData;
        // triggerTime stays relative until post. Example: 30 added, then posted at clock time 120,
        // becomes 150.
        timerEvent.triggerTime     = triggerTime;
        timerEvent.whereabouts     = unpostedTimeoutList;

        // Add the entry to the list of unposted alarms

        unpostedTimeoutList.addElement(timerEvent);

        if (tc.isEntryEnabled())
            Tr.event(tc, "added " + timerEvent +
                         ": context "       + Util.identity(triggerData) +
                         " after "          + triggerTime +
                         " object "         + Util.identity(triggerFunction));

        return timerEvent;
    }

    //------------------------------------------------------------------------
    //
    // Remove an entry from the timer list.
    //------------------------------------------------------------------------
    synchronized void remove(Object alarm) {
        // null is accepted, so an alarm id that was never set can be passed.
        if (alarm == null) return;

        TimerEvent timerEvent = (TimerEvent)alarm;
        Tr.event(tc, "remove " + timerEvent, this);

        // Remove the alarm from whichever queue holds it

        timerEvent.whereabouts.removeElement(timerEvent);

        // If the doomed alarm was next in sequence, then clear that field

        if (timerEvent.triggerTime == nextAlarmTime) {
            Tr.event(tc, "... is current alarm", this);
            // Zero means no alarm is known, so the next post sets the clock for any new entry.
            nextAlarmTime = 0;
        }
    }

    //------------------------------------------------------------------------
    //
    // This method is called at the end of each transaction function.
    // It posts any unposted alarms.  It also passes the alarm time (if any)
    // to the clock.
    //------------------------------------------------------------------------
    void execute() {
        // clock.setAlarm receives a delay from now, not an absolute time. A 0 here means nothing
        // new is due before the alarm already set.
        long alarmTime = 0;

        Tr.entry(tc, "execute", this);

        // Post all the timeouts
        // Post returns the time of the earliest alarm, if any

        alarmTime = post(clock.getTime());

        // Tell the clock to activate the alarm if necessary

        if (alarmTime != 0) clock.setAlarm(alarmTime, tran);

        Tr.exit(tc, "execute");
    }

    //------------------------------------------------------------------------
    //
    // Post all unposted entries.
    // runTime is the current clock time, which is added to the relative
    // trigger time of each posted entry.
    // Return a value which the clock must be set to, or 0 if no alarm
    // is to be set.
    //------------------------------------------------------------------------
    private synchronized long post(long runTime) {
        TimerEvent timerEvent, firstEvent = null;
        long       alarmTime, firstAlarmTime = 0;

        // Transfer the entries from the unposted list to the posted list.
        // Convert the trigger time of each entry to an absolute time.
        // Also, keep track of the desired alarm time for the event
        // which will be posted first.

        while (!unpostedTimeoutList.isEmpty()) {
            timerEvent = (TimerEvent)unpostedTimeoutList.firstElement();

            alarmTime = timerEvent.triggerTime;

            timerEvent.triggerTime += runTime;

            timerEvent.whereabouts.removeElement(timerEvent);
            timerEvent.whereabouts = postedTimeoutList;
            postedTimeoutList.addElement(timerEvent);

            // firstAlarmTime stays relative, for the comparison below and for the clock.
            if (firstEvent == null || alarmTime < firstAlarmTime) {
                firstAlarmTime = alarmTime;
                firstEvent = timerEvent;
            }
        }

        // If the earliest time for a newly posted alarm is less than the last
        // known next alarm time, then update the next alarm time field.
        // This is the only condition in which the new alarm is set.

        if (firstEvent != null &&
            (nextAlarmTime == 0 || firstAlarmTime < nextAlarmTime-runTime)) {
            // The clock is set only if the new earliest delay beats the time left on the current
            // alarm. Example: nextAlarmTime 1000 and runTime 900 leave 100. A new delay of 50 sets
            // nextAlarmTime to 950 and returns 50, while a delay of 150 returns 0.
            nextAlarmTime = firstEvent.triggerTime;
            alarmTime = firstAlarmTime;
        } else {
            alarmTime = 0;
        }

        return alarmTime;
    }

    //------------------------------------------------------------------------
    //
    // Process alarm notification from the clock.
    // All posted alarms are examined to see whether they are
    // actually ready to fire.
    //------------------------------------------------------------------------
    void alarm() {
        // Fired entries are gathered under the monitor, and their functions are called only after
        // processAlarm returns. The timer monitor is not held during callbacks, and the clock is
        // rearmed before they run.
        Vector firedEvents=new Vector();

        Tr.entry(tc, "alarm", this);

        // Kick off event processing to empty out the fired list

        long nextAlarmTime = processAlarm(firedEvents, clock.getTime());

        // Register a new alarm with the clock

        if (nextAlarmTime != 0) clock.setAlarm(nextAlarmTime, tran);

        // Complete the timing process by scanning the fired events list
        // and calling the triggerFunctions.

        for (Enumeration r=firedEvents.elements(); r.hasMoreElements(); ) {
            TimerEvent timerEvent = (TimerEvent)r.nextElement();
            Tr.event(tc, "firing", timerEvent);
            timerEvent.triggerFunction.timeout(timerEvent.triggerData);
        }

        Tr.exit(tc, "alarm");
    }

    //---------------------------------------------------------------
    //
    // Process alarm.  Remove all entries that have timed out
    // from the posted list and add them to the fired list.
    // Return the time until the next alarm, if any, or 0.
    //------------------------------------------------------------------------
    private synchronized long processAlarm(Vector firedEvents, long now) {
        // The time remaining until the next alarm

        long nextAlarmTime = 0;

        // Set up a replacement list for the posted queue.
        // The fired entries are not added to this

        Vector newPostedTimeoutList = new Vector();

        // Clear the next alarm time.  If no posted event remains,
        // then this field will remain zero.

        this.nextAlarmTime = 0;

        // Iterate over all posted queue entries, comparing the time now with
        // the trigger time of each entry.

        while (!postedTimeoutList.isEmpty()) {
            // An entry whose time left is zero or below fires. Example: triggerTime 950 at now 950
            // fires.
            TimerEvent timerEvent = (TimerEvent)postedTimeoutList.firstElement();

            // Compute the time remaining until the entry is due

            long elapsedTime = timerEvent.triggerTime - now;

            // Remove the element from the list.

            postedTimeoutList.removeElement(timerEvent);

            // If the entry is not yet due, keep it posted; otherwise add it
            // to the fired events list.
            if (elapsedTime > 0) {

                // Record the earliest entry still to be signalled.

                if (this.nextAlarmTime == 0 || elapsedTime < nextAlarmTime) {
                    // The field holds the absolute time; the local holds the delay returned for
                    // clock.setAlarm.
                    this.nextAlarmTime = timerEvent.triggerTime;
                    nextAlarmTime = elapsedTime;
                }

                // Transfer the posted element to the replacement list.

                timerEvent.whereabouts = newPostedTimeoutList;
                newPostedTimeoutList.addElement(timerEvent);
            } else {
                // A fired entry keeps whereabouts naming the discarded list, so removing it later
                // changes no list.
                firedEvents.addElement(timerEvent);
            }
        }

        // Replace the posted queue with the new queue state.

        postedTimeoutList = newPostedTimeoutList;

        return nextAlarmTime;
    }
    class TimerEvent {
        TimeoutInterface triggerFunction;
        Object           triggerData;
        long             triggerTime;
        Vector           whereabouts;
    };
}
