/*
 * BeanCache scoped to the administration Application; its name is read once at construction, and a
 * RemoteException from getName reaches the caller.
 */
package com.ibm.ejs.security.util;

import com.ibm.ejs.security.SecurityServer;
import com.ibm.ejs.sm.beans.Application;

import java.rmi.RemoteException;

// the bean cache of the administration application
public class AdminBeanCache extends BeanCache
{
    public AdminBeanCache(SecurityServer securityServer, Integer size, Application adminApp) throws RemoteException
    {
        super(securityServer, size, adminApp.getName());
    }
}
