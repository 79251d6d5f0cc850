package com.ibm.ejs.persistence;

import com.ibm.ejs.EJSException;

/**
 * A persister could not read or write a bean's state.
 */
public class EJSPersistenceException extends EJSException {

    public EJSPersistenceException(String s, Throwable ex) {
        super(s, ex);
    }

    public EJSPersistenceException(Throwable ex) {
        super("", ex);
    }
}
