package com.ibm.ejs.jts.jta.factory;

/**
 * User, password and database name of a DB2 data source.
 */
public class DB2JTAXAResourceInfo implements XAResourceInfo
{
    private final String userName;
    private final String password;
    private final String dbName;

    public DB2JTAXAResourceInfo(String userName, String password, String dbName)
    {
        this.userName = userName;
        this.password = password;
        this.dbName = dbName;
    }

    public String getUsername()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    public String getDbName()
    {
        return dbName;
    }

    /**
     * The password is left out.
     */
    public String toString()
    {
        return dbName + ":" + userName;
    }
}
