/*
 * EJB home of the security server; SecurityServerImpl implements create by returning itself.
 */
package com.ibm.ejs.security;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SecurityServerHome extends EJBHome
{
    public SecurityServer create() throws CreateException, RemoteException;
}
