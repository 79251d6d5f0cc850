/*
 * Holds a container's settings as plain properties, set one by one and read by the container
 * object when it starts. These are the implementation class to load, and the database address,
 * account and pool size for the shared pool and the persisters. They also cover the security
 * collaborator class, the cache and passivation settings, and the two transaction timeouts. No
 * setter checks its value, so a zero, negative or null value is passed on exactly as given.
 */
package com.ibm.ejs.sm.active;

import com.ibm.ejs.container.tran.TransactionControlImpl;

/**
 * The configuration of a container: its implementation class, database,
 * cache and transaction settings and, contained, its beans.
 * Unset values keep the defaults below (timeouts: 120 s for a
 * transaction, 60000 ms of client inactivity).
 */
public class ActiveEJBContainerConfig extends ActiveObjectConfig
{
    private static final long serialVersionUID = 1L;

    private String implClass;
    private String smDbUrl;
    private String userName;
    /**
     * Used twice, together with the user name: once for the shared pool and again for each
     * container-managed bean's persister.
     */
    private String password;
    private String schemaName;
    /**
     * Null means no collaborator class is loaded, and the container gets none.
     */
    private String securityCollaboratorClassName;
    /**
     * Given to the shared pool as its second PoolSpec argument when the pool is first created;
     * changing it afterwards leaves that pool as it is.
     */
    private int connectionPoolSize = 10;
    /**
     * The four cache values go to the container's config data in this order: size, soft limit,
     * hard limit, sweep interval. Nothing checks that the soft limit stays below the hard limit.
     */
    private int cacheSize = 2000;
    private int cacheSoftLimit = 1000;
    private int cacheHardLimit = 2000;
    private long cacheSweepInterval = 1000;
    /**
     * A relative path, so "." resolves against the process's working directory.
     */
    private String passivationDir = ".";
    /**
     * Both timeouts are copied into the transaction control when the container starts, so changing
     * them afterwards does not affect a running container.
     */
    private int serverTranTimeout = TransactionControlImpl.DEFAULT_TRAN_TIMEOUT;
    private int clientInactivityTimeout = TransactionControlImpl.DEFAULT_INACTIVITY_TIMEOUT;

    public void setImplClass(String implClass)
    {
        this.implClass = implClass;
    }

    public String getImplClass()
    {
        return implClass;
    }

    public void setSmDbUrl(String smDbUrl)
    {
        this.smDbUrl = smDbUrl;
    }

    public String getSmDbUrl()
    {
        return smDbUrl;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getPassword()
    {
        return password;
    }

    public void setSchemaName(String schemaName)
    {
        this.schemaName = schemaName;
    }

    public String getSchemaName()
    {
        return schemaName;
    }

    public void setSecurityCollaboratorClassName(String securityCollaboratorClassName)
    {
        this.securityCollaboratorClassName = securityCollaboratorClassName;
    }

    public String getSecurityCollaboratorClassName()
    {
        return securityCollaboratorClassName;
    }

    public void setConnectionPoolSize(int connectionPoolSize)
    {
        this.connectionPoolSize = connectionPoolSize;
    }

    public int getConnectionPoolSize()
    {
        return connectionPoolSize;
    }

    public void setCacheSize(int cacheSize)
    {
        this.cacheSize = cacheSize;
    }

    public int getCacheSize()
    {
        return cacheSize;
    }

    public void setCacheSoftLimit(int cacheSoftLimit)
    {
        this.cacheSoftLimit = cacheSoftLimit;
    }

    public int getCacheSoftLimit()
    {
        return cacheSoftLimit;
    }

    public void setCacheHardLimit(int cacheHardLimit)
    {
        this.cacheHardLimit = cacheHardLimit;
    }

    public int getCacheHardLimit()
    {
        return cacheHardLimit;
    }

    public void setCacheSweepInterval(long cacheSweepInterval)
    {
        this.cacheSweepInterval = cacheSweepInterval;
    }

    public long getCacheSweepInterval()
    {
        return cacheSweepInterval;
    }

    public void setPassivationDir(String passivationDir)
    {
        this.passivationDir = passivationDir;
    }

    public String getPassivationDir()
    {
        return passivationDir;
    }

    public void setServerTranTimeout(int serverTranTimeout)
    {
        this.serverTranTimeout = serverTranTimeout;
    }

    public int getServerTranTimeout()
    {
        return serverTranTimeout;
    }

    public void setClientInactivityTimeout(int clientInactivityTimeout)
    {
        this.clientInactivityTimeout = clientInactivityTimeout;
    }

    public int getClientInactivityTimeout()
    {
        return clientInactivityTimeout;
    }
}
