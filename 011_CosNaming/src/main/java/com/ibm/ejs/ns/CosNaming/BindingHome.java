package com.ibm.ejs.ns.CosNaming;

import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

/**
 * Home of the stored bindings. A binding's primary key is a BindingBean
 * naming its context and name; remove(Object) takes that key.
 */
public interface BindingHome extends javax.ejb.EJBHome {

	void create(BindingBean b) throws CreateException, RemoteException;

	BindingBean findByPrimaryKey(BindingBean key) throws FinderException, RemoteException;

	/** The bindings of a context, as BindingBeans. */
	Enumeration findByContext(String contextId) throws FinderException, RemoteException;
}
