/*
 * Adds the EJBHome operations to a home's remote object: removal by primary key or handle goes
 * through the bean's own wrapper, and metadata and home handles are refused with a
 * RemoteException.
 */
package com.ibm.ejs.container;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

/**
 * The base of the deployed home remote classes: the EJBHome methods.
 */
public class EJSHomeWrapper extends EJSWrapper {

    public void remove(Object primaryKey) throws RemoteException, RemoveException {
        EJSHome home = beanId.getHome();
        // The bean wrapper's remove runs inside preInvoke and postInvoke like any other call on
        // the bean.
        home.getWrapper(new BeanId(home, (Serializable) primaryKey, false)).remove();
    }

    public void remove(Handle handle) throws RemoteException, RemoveException {
        handle.getEJBObject().remove();
    }

    public EJBMetaData getEJBMetaData() throws RemoteException {
        throw new RemoteException("EJBMetaData is not supported");
    }

    public HomeHandle getHomeHandle() throws RemoteException {
        throw new RemoteException("Handles are not supported");
    }
}
