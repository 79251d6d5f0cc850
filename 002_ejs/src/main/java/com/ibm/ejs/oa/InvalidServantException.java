package com.ibm.ejs.oa;

import com.ibm.ejs.EJSException;

/**
 * An object adapter could not register or unregister a servant.
 */
public class InvalidServantException extends EJSException {

    public InvalidServantException(String s, Throwable ex) {
        super(s, ex);
    }
}
