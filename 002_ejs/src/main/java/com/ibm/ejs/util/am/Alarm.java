package com.ibm.ejs.util.am;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.TimerTask;

/**
 * A one-shot alarm made by AlarmManager.create. cancel stops it if it has
 * not gone off yet.
 */
public class Alarm extends TimerTask {
    private static final TraceComponent tc = Tr.register(Alarm.class);

    private AlarmListener listener;
    private Object context;

    Alarm(AlarmListener listener, Object context)
    {
	this.listener = listener;
	this.context = context;
    }

    public void run()
    {
	// A failing listener must not stop the shared timer thread.
	try {
	    listener.alarm(context);
	} catch (RuntimeException ex) {
	    Tr.warning(tc, "Alarm listener failed {0} {1}", new Object[] {listener, ex});
	}
    }
}
