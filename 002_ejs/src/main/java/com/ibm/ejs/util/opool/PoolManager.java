package com.ibm.ejs.util.opool;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.am.AlarmListener;
import com.ibm.ejs.util.am.AlarmManager;

import java.util.Enumeration;
import java.util.Vector;

/**
 * PoolManager is a singleton whose primary responsibilities is to
 * monitor and maintain all Pools in the virtual machine.  The
 * PoolManager periodically drains pools that have stayed inactive.
 */
public class PoolManager implements AlarmListener {
    private static final TraceComponent tc =
        Tr.register(PoolManager.class);

    /**
     * The single instance is built when the class loads, which also starts the alarm cycle.
     */
    private static final PoolManager poolMgr = new PoolManager();
    private Vector pools;

    private int drainInterval = 30000;

    /**
     * Private constructor, since calling classes don't
     * directly instantiate a PoolManager.
     */
    private PoolManager()
    {
	pools = new Vector();
	AlarmManager.create(drainInterval, this, null);
    }

    /**
     * Implement the AlarmListener interface.
     */
    public void alarm(Object arg)
    {
	// Drain pools that stayed inactive since the last alarm, mark the others
	synchronized (pools) {
	    Pool p;

	    for (Enumeration enumeration = pools.elements(); enumeration.hasMoreElements();){
		p = (Pool)enumeration.nextElement();
		// Draining takes two alarms. The first marks a pool inactive, and the next drains it only
		// if no get cleared the flag in between, so a pool is drained only after one full interval
		// idle.
		if (p.inactive)
		    p.drain();
		else
		    p.inactive = true;
	    }
	}

	// Reschedule ourselves
	AlarmManager.create(drainInterval, this, null);
    }

    /**
     * This is called by the object pool being destroyed
     */
    void remove(Pool p)
    {
	pools.removeElement(p);
    }

    /**
     * Create a pool for objects.
     *
     * @param min	Minimum number of objects in the pool.
     * @param max	Maximum number of objects in the pool.
     * @param d		The discardStrategy to be called to discard
     *			objects when the pool is full or being drained.
     * @return Pool     The newly created Pool
     */
    public static Pool create(int min, int max, DiscardStrategy d)
    {
	Pool result = new Pool(min, max, d, poolMgr);
	// Registration lets the periodic alarm drain this pool.
	poolMgr.pools.addElement(result);
	return result;
    }
}
