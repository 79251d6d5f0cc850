package com.ibm.ejs.container.lock;

import com.ibm.ejs.EJSException;

/**
 * A lock could not be acquired.
 */
public class LockException extends EJSException {

    public LockException(String s, Throwable ex) {
        super(s, ex);
    }
}
