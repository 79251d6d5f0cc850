package com.ibm.ejs.jts.jta.factory;

/**
 * User, password and database name of a DB2 data source on AS/400.
 */
public class DB2AS400JTAXAResourceInfo extends DB2JTAXAResourceInfo
{
    public DB2AS400JTAXAResourceInfo(String userName, String password, String dbName)
    {
        super(userName, password, dbName);
    }
}
