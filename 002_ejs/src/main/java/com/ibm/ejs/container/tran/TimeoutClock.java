/*
 * Keeps a count that incrCount raises and decrCount lowers. When the count drops to zero, an alarm
 * is scheduled that marks the coordinator rollback-only after inactivityTimeout. Raising the count
 * from zero cancels that alarm.
 */
package com.ibm.ejs.container.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.am.Alarm;
import com.ibm.ejs.util.am.AlarmListener;
import com.ibm.ejs.util.am.AlarmManager;

import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorOperations;

class TimeoutClock implements AlarmListener {
	private final static TraceComponent tc = Tr.register(TimeoutClock.class);
	
	private int count;
	private int inactivityTimeout; // 0 if no inactivity timeout
	private Coordinator coord;

	Alarm inactivityAlarm;

	TimeoutClock(Coordinator coord, int inactivityTimeout) {

		Tr.entry(tc, "<init>", coord);
                
		this.coord = coord;
		count = 0;
		this.inactivityTimeout = inactivityTimeout;
	}

	/**
	 * Failures of rollback_only are traced and not rethrown.
	 */
	public void alarm(Object txCoord) {
		Tr.entry(tc, "alarm");

		try {
			Tr.event(tc, "Trasaction inactivity timeout: rollback_only", coord);

			// Mark transaction for rollback
			((CoordinatorOperations) coord).rollback_only();
		} catch (Exception ex) {
			Tr.event(tc, "Rollback for inactivity timeout expiration failed", new Object[] {coord, ex});
		}

		Tr.exit(tc, "alarm");
	}

	void incrCount() {
		// Only the step from 0 to 1 cancels the alarm; going from 1 to 2 changes nothing.
		if (++count == 1) {
			cancelInactivityAlarm();
		}
	}

	void decrCount() {
		// A decrement at zero is ignored, so an unmatched decrCount cannot drive the count
		// negative or schedule an alarm.
		if (count == 0) {
			return;
		}

		if (--count == 0) {
			scheduleInactivityAlarm();
		}
	}

	private final void scheduleInactivityAlarm() {
		if (inactivityAlarm != null) {
			Tr.event(tc, "Inactivity alarm already scheduled", coord);
		} else {
			// A timeout of zero or below schedules nothing, so no inactivity rollback happens.
			if (inactivityTimeout > 0) {
				inactivityAlarm = 
						AlarmManager.create(inactivityTimeout, this, null);
			}
		}
	}

	final void cancelInactivityAlarm() {
		if (inactivityAlarm == null)
			return;

		inactivityAlarm.cancel();
		inactivityAlarm = null;
	}
}
