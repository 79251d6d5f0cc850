package com.ibm.ejs.container;

import com.ibm.ejs.EJSException;

/**
 * The container could not carry out a request.
 */
public class ContainerException extends EJSException {

    public ContainerException() {
        super();
    }

    public ContainerException(String s) {
        super(s);
    }

    public ContainerException(String s, Throwable ex) {
        super(s, ex);
    }
}
