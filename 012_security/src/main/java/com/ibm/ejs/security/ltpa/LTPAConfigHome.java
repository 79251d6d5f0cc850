package com.ibm.ejs.security.ltpa;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface LTPAConfigHome extends EJBHome
{
    // the one LTPA configuration of the repository
    public LTPAConfig find() throws RemoteException, FinderException;
}
