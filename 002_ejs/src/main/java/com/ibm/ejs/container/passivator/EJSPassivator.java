package com.ibm.ejs.container.passivator;

import com.ibm.ejs.EJSException;

import java.rmi.RemoteException;

/**
 * Writes a bean's state out and reads it back.
 */
public interface EJSPassivator {

    public void passivate(Object beanO) throws EJSException;

    public void activate(Object beanO) throws RemoteException;
}
