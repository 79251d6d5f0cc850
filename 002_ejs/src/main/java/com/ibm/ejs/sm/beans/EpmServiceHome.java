package com.ibm.ejs.sm.beans;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the performance data service.
 */
public interface EpmServiceHome extends EJBHome
{
    public EpmService create() throws CreateException, RemoteException;
}
