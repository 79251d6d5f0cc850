package com.ibm.ejs.container.lock;

import com.ibm.ejs.container.EJSContainer;

/**
 * How a container locks a bean for the transaction using it.
 */
public abstract class LockStrategy {

    /** Locks owned by the current transaction, held until it completes. */
    public static final LockStrategy EXCLUSIVE = new ExclusiveLockStrategy();

    /** No locking, for beans only one client uses. */
    public static final LockStrategy NULL = new LockStrategy() {
        public void lock(EJSContainer container, Object lockableObject, int mode) {
        }

        public void unlock(EJSContainer container, Object lockableObject, Locker locker) {
        }
    };

    /**
     * Obtain the lock on lockableObject; mode 0 is shared, 1 exclusive.
     */
    public abstract void lock(EJSContainer container, Object lockableObject, int mode)
        throws LockException;

    /**
     * Release the lock locker holds on lockableObject.
     */
    public abstract void unlock(EJSContainer container, Object lockableObject, Locker locker);
}
