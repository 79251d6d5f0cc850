/*
 * Remote home looking up one application by name, with FinderException for names it cannot find.
 */
package com.ibm.ejs.sm.beans;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface ApplicationHome extends EJBHome
{
    public Application findByName(String name, boolean deep) throws RemoteException, FinderException;
}
