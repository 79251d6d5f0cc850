/*
 * Remote home resolving a repository type from its implementation class name, with FinderException
 * when none matches.
 */
package com.ibm.ejs.sm.beans;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.FinderException;

/**
 * Home of the repository's types.
 */
public interface TypeHome extends EJBHome
{
    public Type findByImplClass(String implClass, boolean fromCache) throws RemoteException, FinderException;
}
