package com.ibm.ejs.security.registry.ldap;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * The directory settings, kept as the JNDI environment of the directory
 * connection. Properties: url (ldap://host:port/), baseDN, bindDN,
 * bindPassword, directory.type, and the search filters such as user.filter,
 * in which %v stands for the searched name.
 */
public class LdapConfig extends Hashtable
{
    private Properties props;
    private DirContext rootDSE;

    public LdapConfig(Properties props)
    {
        this.props = props;
        put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        put(Context.PROVIDER_URL, props.getProperty("url"));
        put(Context.SECURITY_AUTHENTICATION, "simple");
        String bindDN = props.getProperty("bindDN");
        if (bindDN != null) {
            setAuthenticationPrincipal(bindDN);
            setAuthenticationCredentials(props.getProperty("bindPassword", ""));
        }
    }

    // a copy of the environment, with a connection of its own
    public LdapConfig(LdapConfig config)
    {
        super(config);
        props = config.props;
    }

    public void setAuthenticationPrincipal(String dn)
    {
        put(Context.SECURITY_PRINCIPAL, dn);
    }

    public void setAuthenticationCredentials(String pwd)
    {
        put(Context.SECURITY_CREDENTIALS, pwd);
    }

    public String getDirectoryUrl()
    {
        return (String) get(Context.PROVIDER_URL);
    }

    public String getDirectoryType()
    {
        return props.getProperty("directory.type");
    }

    public String getBaseDn()
    {
        return props.getProperty("baseDN", "");
    }

    public String getProperty(String key, String defaultValue)
    {
        return props.getProperty(key, defaultValue);
    }

    // null when the filter is not configured
    public Filter getFilter(String key)
    {
        String f = props.getProperty(key);
        return f == null ? null : new Filter(f);
    }

    // the shared connection, opened on first use
    public synchronized DirContext getRootDSE() throws NamingException
    {
        if (rootDSE == null)
            rootDSE = new InitialDirContext(this);
        return rootDSE;
    }

    public synchronized void disconnect()
    {
        try {
            if (rootDSE != null)
                rootDSE.close();
        } catch (NamingException e) {
        }
        rootDSE = null;
    }

    public static class Filter
    {
        private String filter;

        Filter(String filter)
        {
            this.filter = filter;
        }

        public String prepare(String pattern)
        {
            return filter.replace("%v", pattern);
        }
    }
}
