package com.ibm.ejs.sm.beans;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface SecurityConfigHome extends EJBHome
{
    // the one security configuration of the repository
    public SecurityConfig find() throws RemoteException, FinderException;
}
