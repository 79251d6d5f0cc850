package com.ibm.ejs.server;

import com.ibm.ejs.EJSException;

/**
 * Thrown when the server's configuration cannot start it.
 */
public class InitializationException extends EJSException {

    public InitializationException(String s) {
        super(s);
    }
}
