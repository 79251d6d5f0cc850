/*
 * Builds the node's security setup from a properties object and publishes it in the name space.
 * bind reads the security switch, the mechanism and the cache timeout into an
 * ActiveSecurityConfigConfig. With security on, it also logs this process in through the LDAP
 * registry and turns the permission keys into two tables: one maps each caller to the permissions
 * granted it, the other maps each permission name to the permissions it requires. One
 * SecurityHomeImpl then answers both the security-config and application finders, and a
 * SecurityServerImpl receives the tables. The config and the single application are fixed at
 * construction, and nothing can be removed.
 */
package com.ibm.ejs.sm.beans;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.security.SecurityServerImpl;
import com.ibm.ejs.security.registry.ldap.LdapRegistryImpl;
import com.ibm.ejs.sm.active.ActiveObjectConfig;
import com.ibm.ejs.sm.active.ActiveSecurityConfigConfig;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.ejb.EJBMetaData;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.naming.Context;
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
     * ApplicationHome with the security config the settings give
     * (securityEnabled, authenticationMechanism, cacheTimeout in seconds), and
     * SecurityServerHome with their policy. With security on, this process
     * first logs in as com.ibm.CORBA.principalName with
     * com.ibm.CORBA.principalPassword through the LDAP registry the settings
     * configure; each permission.application.bean.method key lists, separated
     * by ';', who may call that method: *Everyone, *AllUsers, user:DN or
     * group:DN.
     */
    public static void bind(Context ctx, Properties settings) throws Exception
    {
        // The node name only feeds the qualified names below, which equal the plain home names.
        String nodeName = Attributes.defaultNodeName(null, true);
        Tr.entry(tc, "bind", nodeName);
        ActiveSecurityConfigConfig cfg = new ActiveSecurityConfigConfig();
        // Only the text true, in any case, turns security on; a missing setting gives false.
        cfg.setSecurityEnabled(Boolean.valueOf(settings.getProperty("securityEnabled")).booleanValue());
        cfg.setAuthenticationMechanism(settings.getProperty("authenticationMechanism"));
        // Defaults to 600 seconds; a value that is not an integer throws NumberFormatException,
        // and then nothing is bound.
        cfg.setPluginCacheTimeout(Integer.parseInt(settings.getProperty("cacheTimeout", "600")));
        // Maps each caller id to the permissions granted it; required, below, maps each permission
        // name to a one-element array holding that permission.
        Hashtable granted = new Hashtable();
        Hashtable required = new Hashtable();
        // With security off, the login and the permission keys are skipped, so both tables stay
        // empty.
        if (cfg.isSecurityEnabled()) {
            LdapRegistryImpl registry = new LdapRegistryImpl();
            registry.initialize(settings);
            // The login comes before any home is bound; if it throws, bind stops and nothing is
            // published.
            SecurityServerImpl.login(registry, settings.getProperty("com.ibm.CORBA.principalName"),
                                     settings.getProperty("com.ibm.CORBA.principalPassword"));
            for (Enumeration e = settings.propertyNames(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                if (!key.startsWith("permission."))
                    continue;
                // Strips the 11 characters of "permission."; for example, key
                // permission.App.Bean.run gives the name App.Bean.run.
                WebspherePermission perm = new WebspherePermission(key.substring(11));
                required.put(perm.getName(), new WebspherePermission[] { perm });
                // StringTokenizer skips empty pieces, so "a;;b" yields only a and b.
                StringTokenizer st = new StringTokenizer(settings.getProperty(key), ";");
                while (st.hasMoreTokens()) {
                    String who = st.nextToken().trim();
                    // Entries starting with user: or group: become the registry's privilege ids;
                    // *Everyone, *AllUsers and anything else stay as written.
                    if (who.startsWith("user:"))
                        who = registry.getUserPrivilegeAttributeId(who.substring(5));
                    else if (who.startsWith("group:"))
                        who = registry.getGroupPrivilegeAttributeId(who.substring(6));
                    WebspherePermission[] had = (WebspherePermission[])granted.get(who);
                    // Grows the caller's array by one: a caller holding [p1] ends with [p1, p2]. A
                    // caller listed twice under one key gets that permission twice.
                    WebspherePermission[] perms = new WebspherePermission[had == null ? 1 : had.length + 1];
                    if (had != null)
                        System.arraycopy(had, 0, perms, 0, had.length);
                    perms[perms.length - 1] = perm;
                    granted.put(who, perms);
                }
            }
        }
        SecurityHomeImpl home = new SecurityHomeImpl(cfg);
        ctx.rebind(Attributes.qualifyRepositoryHomeName(nodeName, "SecurityConfigHome"), home);
        ctx.rebind(Attributes.qualifyRepositoryHomeName(nodeName, "ApplicationHome"), home);
        // Connects the two entries to the ORB the home got on binding.
        RepositoryEntryImpl.connect(home, new RepositoryEntryImpl[] { home.securityConfig, home.adminApp });
        ctx.rebind(Attributes.qualifyRepositoryHomeName(nodeName, "SecurityServerHome"),
                   new SecurityServerImpl(granted, required, new Hashtable()));
        Tr.exit(tc, "bind");
    }

    public SecurityConfig find() throws RemoteException, FinderException
    {
        return (SecurityConfig) securityConfig;
    }

    public Application findByName(String name, boolean deep) throws RemoteException, FinderException
    {
        // Only the exact name AdminApplication is found; deep is not used.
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
            // With no home given, getEJBHome on these entries returns null.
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
            // The name is also the primary key, so isIdentical matches applications by name.
            super(null, name, name, null);
        }

        public String getName() throws RemoteException
        {
            return name;
        }
    }
}
