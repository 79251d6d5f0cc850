package com.ibm.ejs.sm.beans;

import java.rmi.RemoteException;

// an application of the repository
public interface Application extends RepositoryObject
{
    public String getName() throws RemoteException;
}
