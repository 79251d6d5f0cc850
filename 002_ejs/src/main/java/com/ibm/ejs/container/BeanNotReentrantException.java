package com.ibm.ejs.container;

import com.ibm.ejs.EJSException;

/**
 * A non-reentrant bean was called while already in a method.
 */
public class BeanNotReentrantException extends EJSException {

    public BeanNotReentrantException() {
        super("Bean is not reentrant");
    }
}
