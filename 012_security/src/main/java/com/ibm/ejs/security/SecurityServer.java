package com.ibm.ejs.security;

import com.ibm.ejs.security.util.RunAsDescriptor;
import com.ibm.ejs.sm.beans.WebspherePermission;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * The security policy kept in the administration repository: the
 * permissions granted to each user or group, and the permissions and run-as
 * identity of each bean method of an application.
 */
public interface SecurityServer extends EJBObject
{
    public WebspherePermission[] getGrantedPermissions(String privilegeAttributeId) throws RemoteException;

    public WebspherePermission[] getRequiredPermissions(String application, String beanName, String methodName)
        throws RemoteException;

    public RunAsDescriptor getRunAs(String application, String beanName, String methodName) throws RemoteException;
}
