package com.ibm.ejs.sm.beans;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.security.SecurityServerImpl;
import com.ibm.ejs.sm.active.ActiveObjectConfig;
import com.ibm.ejs.sm.active.ActiveSecurityConfigConfig;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBMetaData;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * The security configuration of the single node repository and its one
 * application, the administration application. One object serves as both
 * their homes.
 */
public class SecurityHomeImpl extends PortableRemoteObject implements SecurityConfigHome, ApplicationHome
{
    private static final TraceComponent tc = Tr.register(SecurityHomeImpl.class);

    // the application whose beans the administration collaborator guards
    static final String ADMIN_APP = "AdminApplication";

    RepositoryEntryImpl securityConfig;
    RepositoryEntryImpl adminApp;

    public SecurityHomeImpl(ActiveSecurityConfigConfig cfg) throws RemoteException
    {
        securityConfig = new SecurityConfigImpl(cfg);
        adminApp = new ApplicationImpl(ADMIN_APP);
    }

    /**
     * Binds in ctx, under their qualified names, SecurityConfigHome and
     * ApplicationHome with security off, and SecurityServerHome with an
     * empty policy.
     */
    public static void bind(Context ctx) throws RemoteException, NamingException
    {
        String nodeName = Attributes.defaultNodeName(null, true);
        Tr.entry(tc, "bind", nodeName);
        SecurityHomeImpl home = new SecurityHomeImpl(new ActiveSecurityConfigConfig());
        ctx.rebind(Attributes.qualifyRepositoryHomeName(nodeName, "SecurityConfigHome"), home);
        ctx.rebind(Attributes.qualifyRepositoryHomeName(nodeName, "ApplicationHome"), home);
        RepositoryEntryImpl.connect(home, new RepositoryEntryImpl[] { home.securityConfig, home.adminApp });
        ctx.rebind(Attributes.qualifyRepositoryHomeName(nodeName, "SecurityServerHome"),
                   new SecurityServerImpl(new Hashtable(), new Hashtable(), new Hashtable()));
        Tr.exit(tc, "bind");
    }

    public SecurityConfig find() throws RemoteException, FinderException
    {
        return (SecurityConfig) securityConfig;
    }

    public Application findByName(String name, boolean deep) throws RemoteException, FinderException
    {
        if (!adminApp.name.equals(name)) {
            throw new ObjectNotFoundException("No application " + name);
        }
        return (Application) adminApp;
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
        throw new RemoveException("Repository objects cannot be removed");
    }

    public void remove(Object primaryKey) throws RemoteException, RemoveException
    {
        throw new RemoveException("Repository objects cannot be removed");
    }

    public static class SecurityConfigImpl extends RepositoryEntryImpl implements SecurityConfig
    {
        private ActiveSecurityConfigConfig cfg;

        SecurityConfigImpl(ActiveSecurityConfigConfig cfg) throws RemoteException
        {
            super(null, "SecurityConfig", "SecurityConfig", null);
            this.cfg = cfg;
        }

        public ActiveObjectConfig getActiveConfig() throws RemoteException
        {
            return cfg;
        }
    }

    public static class ApplicationImpl extends RepositoryEntryImpl implements Application
    {
        ApplicationImpl(String name) throws RemoteException
        {
            super(null, name, name, null);
        }

        public String getName() throws RemoteException
        {
            return name;
        }
    }
}
