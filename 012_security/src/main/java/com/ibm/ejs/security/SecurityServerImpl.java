package com.ibm.ejs.security;

import com.ibm.ISecurityLocalObjectBaseL13Impl.CurrentImpl;
import com.ibm.ISecurityLocalObjectBasicAuthImpl.PrincipalAuthenticatorImpl;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.security.registry.WSRegistryImpl;
import com.ibm.ejs.security.util.RunAsDescriptor;
import com.ibm.ejs.sm.beans.WebspherePermission;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;
import javax.rmi.PortableRemoteObject;

import org.omg.SecurityLevel2.LoginFailed;

/**
 * The security server of this process; one object serves as its own home.
 * It answers from the policy it is given: the permissions granted by
 * privilege attribute id, and the required permissions and the run-as
 * descriptor by "application.bean.method". A method with no run-as entry
 * runs as the caller.
 */
public class SecurityServerImpl extends PortableRemoteObject implements SecurityServer, SecurityServerHome
{
    private static final TraceComponent tc = Tr.register(SecurityServerImpl.class);

    private Hashtable granted;
    private Hashtable required;
    private Hashtable runAs;

    public SecurityServerImpl(Hashtable granted, Hashtable required, Hashtable runAs) throws RemoteException
    {
        this.granted = granted;
        this.required = required;
        this.runAs = runAs;
    }

    /**
     * Logs this process in as the given user through the registry: the
     * credential becomes the own credential, and the users the clients send
     * are authenticated through the same registry.
     */
    public static void login(WSRegistryImpl registry, String userId, String password) throws LoginFailed
    {
        Tr.entry(tc, "login", userId);
        PrincipalAuthenticatorImpl authenticator = new PrincipalAuthenticatorImpl(registry);
        SecurityContext.setCurrent(new CurrentImpl(authenticator.authenticate(userId, password), authenticator));
        Tr.exit(tc, "login");
    }

    public SecurityServer create() throws RemoteException
    {
        return this;
    }

    public WebspherePermission[] getGrantedPermissions(String privilegeAttributeId) throws RemoteException
    {
        return (WebspherePermission[])granted.get(privilegeAttributeId);
    }

    public WebspherePermission[] getRequiredPermissions(String application, String beanName, String methodName)
        throws RemoteException
    {
        return (WebspherePermission[])required.get(application + "." + beanName + "." + methodName);
    }

    public RunAsDescriptor getRunAs(String application, String beanName, String methodName) throws RemoteException
    {
        RunAsDescriptor desc = (RunAsDescriptor)runAs.get(application + "." + beanName + "." + methodName);
        return desc != null ? desc : new RunAsDescriptor(0, null);
    }

    public EJBHome getEJBHome() throws RemoteException
    {
        return this;
    }

    public Object getPrimaryKey() throws RemoteException
    {
        return null;
    }

    public void remove() throws RemoteException, RemoveException
    {
        throw new RemoveException("The security server cannot be removed");
    }

    public Handle getHandle() throws RemoteException
    {
        return null;
    }

    public boolean isIdentical(EJBObject obj) throws RemoteException
    {
        return obj == this;
    }

    public EJBMetaData getEJBMetaData() throws RemoteException
    {
        return null;
    }

    public HomeHandle getHomeHandle() throws RemoteException
    {
        return null;
    }

    public void remove(Handle handle) throws RemoteException, RemoveException
    {
        throw new RemoveException("The security server cannot be removed");
    }

    public void remove(Object primaryKey) throws RemoteException, RemoveException
    {
        throw new RemoveException("The security server cannot be removed");
    }
}
