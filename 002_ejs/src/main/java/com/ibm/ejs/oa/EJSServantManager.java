package com.ibm.ejs.oa;

import java.rmi.RemoteException;

/**
 * Turns the object key of an incoming request into its servant.
 */
public interface EJSServantManager {

    public Object keyToObject(byte[] key) throws RemoteException;
}
