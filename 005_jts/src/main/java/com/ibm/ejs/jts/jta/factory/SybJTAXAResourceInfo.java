/*
 * Carries what is needed to reach a Sybase database as an XAResourceInfo, holding the port as an
 * int.
 */
package com.ibm.ejs.jts.jta.factory;

/**
 * User, password, database, server and port of a Sybase data source.
 */
public class SybJTAXAResourceInfo implements XAResourceInfo
{
    private final String userName;
    private final String password;
    private final String dbName;
    private final String serverName;
    private final int port;

    /**
     * A null port is taken as 0.
     */
    public SybJTAXAResourceInfo(String userName, String password, String dbName,
                                String serverName, Integer port)
    {
        this.userName = userName;
        this.password = password;
        this.dbName = dbName;
        this.serverName = serverName;
        this.port = port == null ? 0 : port.intValue();
    }

    public String getUsername()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    public String getDbname()
    {
        return dbName;
    }

    public String getServerName()
    {
        return serverName;
    }

    public int getPortNumber()
    {
        return port;
    }

    /**
     * The password is left out.
     */
    public String toString()
    {
        // With server "host", port 5000, database "db" and user "u", this gives "host:5000:db:u";
        // with no port given, it shows 0.
        return serverName + ":" + port + ":" + dbName + ":" + userName;
    }
}
