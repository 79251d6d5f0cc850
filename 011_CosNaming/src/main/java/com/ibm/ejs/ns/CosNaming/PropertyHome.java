package com.ibm.ejs.ns.CosNaming;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

/**
 * Home of the stored binding properties. A property's primary key is a
 * PropertyBean naming its context, binding and property name.
 */
public interface PropertyHome extends javax.ejb.EJBHome {

	void create(PropertyBean p) throws CreateException, RemoteException;

	PropertyBean findByPrimaryKey(PropertyBean key) throws FinderException, RemoteException;
}
