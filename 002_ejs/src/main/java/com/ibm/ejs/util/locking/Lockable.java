package com.ibm.ejs.util.locking;

/**
  * Class for locks that allow recursive lock aquisition
  *
  **/


public abstract class Lockable {

    /**
      * Thread that owns the lock
      **/

    private Thread owner;

    /**
      * Number of times the lock has been locked
      **/ 

    private int locked;


    /**
      * Lock the lock - blocks if already locked. Only one thread at a time
      * is allowed mulitple lock() calls. 
      **/

    public synchronized void lock() throws InterruptedException {

	// The owning thread re-enters without waiting and only raises the count.
	if ( Thread.currentThread() != owner ) {
	    while ( locked != 0 ) wait();
	    owner = Thread.currentThread();
	}	

	locked++;

    }

    /**
      * Try to lock the lock - returns with true if was able to lock, false
      * otherwise. Only one thread at a time is allowed mulitple lock() 
      * calls.
      **/

    public synchronized boolean tryLock() {

	if ( Thread.currentThread() != owner ) {
	    if ( locked > 0 ) {
		return false;
	    } 
	    owner = Thread.currentThread();
	}	

	locked++;

	return true;

    }

    /**
      * Unlock the lock - never blocks. If locked once, then will unlock
      * and allow another thread to lock.
      **/

    public synchronized void unlock() {

	// Only the unlock that brings the count to zero releases ownership. notify wakes one waiter,
	// which then rechecks the count.
	if ( --locked == 0 ) {
	    owner = null;
	    notify();
	}

    }

}
