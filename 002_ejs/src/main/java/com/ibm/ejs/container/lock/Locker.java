package com.ibm.ejs.container.lock;

/**
 * The owner of a lock.
 */
public interface Locker {
}
