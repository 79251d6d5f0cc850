package com.ibm.ejs.ns.CosNaming;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

/**
 * Home of the stored naming contexts. A context's primary key is its id.
 */
public interface ContextHome extends javax.ejb.EJBHome {

	void create(String contextId, String parentId) throws CreateException, RemoteException;
}
