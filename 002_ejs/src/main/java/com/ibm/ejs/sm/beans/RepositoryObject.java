package com.ibm.ejs.sm.beans;

import com.ibm.ejs.sm.exception.OpException;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * An object of the administration repository.
 */
public interface RepositoryObject extends EJBObject
{
    // the object of the given type and name that this object contains
    public EJBObject lookupContainedObject(Type type, String name) throws RemoteException, OpException;

    // fills the given attributes from this object's values
    public Attributes getAttributes(Attributes attrs) throws RemoteException, OpException;
}
