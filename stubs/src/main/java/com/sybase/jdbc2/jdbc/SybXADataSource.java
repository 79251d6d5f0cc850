// Stands in for the Sybase driver's XA data source, handing on to an in-memory H2 database of the same name.
package com.sybase.jdbc2.jdbc;

public class SybXADataSource extends COM.ibm.db2.jdbc.DB2XADataSource
{
    private String serverName;
    private int portNumber;

    /**
     * Server and port are only kept: the database is local.
     */
    public void setServerName(String name)
    {
        serverName = name;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setPortNumber(int port)
    {
        portNumber = port;
    }

    public int getPortNumber()
    {
        return portNumber;
    }
}
