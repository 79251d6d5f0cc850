package com.ibm.ejs.persistence;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Serves the rest of a finder's results to a client.
 */
public interface RemoteEnumerator extends Remote {

    public EJBObject[] nextNElements(int max) throws RemoteException, EnumeratorException;

    public EJBObject[] allRemainingElements() throws RemoteException, EnumeratorException;
}
