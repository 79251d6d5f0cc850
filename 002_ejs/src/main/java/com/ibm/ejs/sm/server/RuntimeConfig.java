/*
 * Holds the settings a server's runtime is started with, as a serializable bean. Each field is
 * written by its setter and read back unchanged by its getter. There are no checks and no defaults
 * beyond Java's own: null for strings, 0 for ints and false for the flag.
 */
package com.ibm.ejs.sm.server;

import java.io.Serializable;

/**
 * The settings the runtime of a server is started with.
 */
public class RuntimeConfig implements Serializable
{
    /**
     * A fixed id: a serialized config is read back only by a class with the same id, so change it
     * when the fields change in an incompatible way.
     */
    private static final long serialVersionUID = 1L;

    private String serverName;
    private String traceSpec;
    private String traceListener;
    private String logFileSpec;
    private String tranLogDirectory;
    private boolean isNameServer;
    private String nameServerDbUrl;
    private String nameServerDbSchema;
    /**
     * The database user and password are ordinary fields, so they are written out with the rest
     * whenever the config is serialized.
     */
    private String dbUser;
    private String dbPassword;
    /**
     * The mode and all three ports stay 0 until their setters are called.
     */
    private int lsdMode;
    private int lsdPort;
    private String lsdHost;
    private int bootstrapPort;
    private int listenerPort;
    private String serverUuid;
    private String securityFile;

    public void setServerName(String serverName)
    {
        // No check is made here, so null or an empty name is stored and handed back by
        // getServerName as given.
        this.serverName = serverName;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setTraceSpec(String traceSpec)
    {
        this.traceSpec = traceSpec;
    }

    public String getTraceSpec()
    {
        return traceSpec;
    }

    public void setTraceListener(String traceListener)
    {
        this.traceListener = traceListener;
    }

    public void setLogFileSpec(String logFileSpec)
    {
        this.logFileSpec = logFileSpec;
    }

    public String getLogFileSpec()
    {
        return logFileSpec;
    }

    // where the transaction service keeps its log; none keeps it in memory
    public void setTranLogDirectory(String tranLogDirectory)
    {
        this.tranLogDirectory = tranLogDirectory;
    }

    public String getTranLogDirectory()
    {
        return tranLogDirectory;
    }

    public void setIsNameServer(boolean isNameServer)
    {
        // Stays false unless this is called with true, so a config never told otherwise is not a
        // name server.
        this.isNameServer = isNameServer;
    }

    public boolean getIsNameServer()
    {
        return isNameServer;
    }

    public void setNameServerDbUrl(String nameServerDbUrl)
    {
        this.nameServerDbUrl = nameServerDbUrl;
    }

    public String getNameServerDbUrl()
    {
        return nameServerDbUrl;
    }

    public void setNameServerDbSchema(String nameServerDbSchema)
    {
        this.nameServerDbSchema = nameServerDbSchema;
    }

    public String getNameServerDbSchema()
    {
        return nameServerDbSchema;
    }

    public void setDbUser(String dbUser)
    {
        this.dbUser = dbUser;
    }

    public String getDbUser()
    {
        return dbUser;
    }

    public void setDbPassword(String dbPassword)
    {
        this.dbPassword = dbPassword;
    }

    public String getDbPassword()
    {
        return dbPassword;
    }

    public void setLsdMode(int lsdMode)
    {
        this.lsdMode = lsdMode;
    }

    public void setLsdPort(int lsdPort)
    {
        this.lsdPort = lsdPort;
    }

    public void setLsdHost(String lsdHost)
    {
        this.lsdHost = lsdHost;
    }

    public void setBootstrapPort(int bootstrapPort)
    {
        this.bootstrapPort = bootstrapPort;
    }

    public int getBootstrapPort()
    {
        return bootstrapPort;
    }

    // the ORB's port; 0 lets it take any free one
    public void setListenerPort(int listenerPort)
    {
        // Any int is stored, with no range check, negative values included.
        this.listenerPort = listenerPort;
    }

    public int getListenerPort()
    {
        return listenerPort;
    }

    public void setServerUuid(String serverUuid)
    {
        this.serverUuid = serverUuid;
    }

    // the file of security settings; none leaves security off
    public void setSecurityFile(String securityFile)
    {
        this.securityFile = securityFile;
    }

    public String getSecurityFile()
    {
        // Null when setSecurityFile was never called, which by the setter's note leaves security
        // off.
        return securityFile;
    }
}
