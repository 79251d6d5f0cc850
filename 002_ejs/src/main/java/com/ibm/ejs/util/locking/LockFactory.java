package com.ibm.ejs.util.locking;

/**
 * Creates the lock objects of a LockTable.
 */
public interface LockFactory {
    public Object createLock();
}
