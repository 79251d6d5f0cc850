package com.ibm.ejs.util.locking;

/**
 * A fixed table of lock objects, made up front by a LockFactory. Each key
 * maps to one of them by its hash code, so different keys may share a lock.
 */
public class LockTable {

    private Object[] locks;

    public LockTable(int size, LockFactory factory) {
	locks = new Object[size];
	for (int i = 0; i < size; i++)
	    locks[i] = factory.createLock();
    }

    public Object getLock(Object key) {
	return locks[(key.hashCode() & 0x7fffffff) % locks.length];
    }
}
