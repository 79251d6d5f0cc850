package com.ibm.ejs;

import java.rmi.RemoteException;

/**
 * The base of the server's checked exceptions; a RemoteException, so that
 * remote methods may throw it.
 */
public class EJSException extends RemoteException {

    public EJSException() {
        super();
    }

    public EJSException(String s) {
        super(s);
    }

    public EJSException(String s, Throwable ex) {
        super(s, ex);
    }
}
