/*
 * Remote home resolving a node by name; FinderException covers names that match no node.
 */
package com.ibm.ejs.sm.beans;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.FinderException;

/**
 * Home of the repository's nodes.
 */
public interface NodeHome extends EJBHome
{
    public Node findByName(String name, boolean fromCache) throws RemoteException, FinderException;
}
