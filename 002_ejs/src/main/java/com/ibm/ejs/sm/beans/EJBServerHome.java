package com.ibm.ejs.sm.beans;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.FinderException;

/**
 * Home of the repository's EJB servers.
 */
public interface EJBServerHome extends EJBHome
{
    public Server findByPrimaryKey(Long key) throws RemoteException, FinderException;
}
