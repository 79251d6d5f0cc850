package com.ibm.ejs.sm.beans;

import com.ibm.ejs.sm.active.ActiveObjectConfig;

import java.rmi.RemoteException;

// the repository's security settings
public interface SecurityConfig extends RepositoryObject
{
    // an ActiveSecurityConfigConfig
    public ActiveObjectConfig getActiveConfig() throws RemoteException;
}
