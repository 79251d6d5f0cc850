package com.ibm.ejs.util.opool;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Stack;

/**
 * A pool contains a cache of objects to be reused.  The Pool class does
 * not impose any specific use on the objects in the pool.
 */
public class Pool {
    private static final TraceComponent tc =
        Tr.register(Pool.class);

    int minimum;
    int maximum;
    private Stack elements;
    boolean inactive;
    DiscardStrategy discardStrategy;
    PoolManager poolMgr;

    /**
     * Pool constructor.
     * The package-protected constructor is called by PoolManager.
     */
    Pool(int min, int max, DiscardStrategy d, PoolManager poolMgr)
    {
	minimum = min;
	maximum = max;
	elements = new Stack();
	inactive = false;
	discardStrategy = d;
	this.poolMgr = poolMgr;
    }

    /**
     * Get an Object from the pool.  If the pool is empty, null is returned.
     * @return Object the equal of a java.lang.Object, or null
     */
    public final Object get()
    {
	// Clearing the flag protects this pool from being drained at the next alarm.
	inactive = false;
	synchronized (elements) {
	    // An empty pool returns null, and the caller must supply a new object.
	    if (elements.size() <= 0)
		return null;

	    return elements.pop();
	}
    }

    /**
     * Put an Object to the pool.  If the pool is full, the discardStrategy
     * is called to discard the object.
     * @param o the Object to be put into the pool
     */
    public void put(Object o)
    {
	synchronized (elements) {
	    // At maximum, the object goes to the discard strategy instead of being pooled.
	    if (elements.size() < maximum) elements.push(o);
	    else discardStrategy.discard(o);
	}
    }

    /**
     * Discard pooled objects down to the minimum while the pool is inactive.
     */
    void drain()
    {
	// The size is read outside the lock, so it is checked again inside. A concurrent get clears
	// inactive and stops draining.
	while (inactive && elements.size() > minimum) {
	    synchronized (elements) {
		int numElements = elements.size();
		if (numElements > 0 && numElements > minimum) {
		    Object o = elements.pop();
		    discardStrategy.discard(o);
		}
	    }
	}
    }

    /**
     * Destroy this pool
     */
    public void destroy()
    {
	poolMgr.remove(this);
	// A minimum of zero makes drain discard every pooled object.
	minimum = 0;
	inactive = true;
	drain();
    }
}
