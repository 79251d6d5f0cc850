package com.ibm.ejs.container;

import com.ibm.ejs.EJSException;

/**
 * A bean instance is not in the state an operation needs.
 */
public class InvalidBeanOStateException extends EJSException {

    public InvalidBeanOStateException(String current, String expected) {
        super("State: " + current + ", expected: " + expected);
    }
}
