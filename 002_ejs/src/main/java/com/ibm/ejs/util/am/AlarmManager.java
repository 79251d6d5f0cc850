package com.ibm.ejs.util.am;

import java.util.Timer;

/**
 * Schedules one-shot alarms on a single daemon timer thread, so pending
 * alarms never keep the virtual machine alive.
 */
public class AlarmManager {
    private static final Timer timer = new Timer("AlarmManager", true);

    /**
     * Call listener.alarm(context) once, after ms milliseconds.
     */
    public static Alarm create(long ms, AlarmListener listener, Object context)
    {
	Alarm alarm = new Alarm(listener, context);
	timer.schedule(alarm, ms);
	return alarm;
    }

    public static Alarm create(long ms, AlarmListener listener)
    {
	return create(ms, listener, null);
    }
}
