package com.ibm.ejs.jts.jta.factory;

/**
 * Builds XAResources from the XA data source of DB2 on AS/400.
 */
public class DB2AS400JTAXAResourceFactory extends DB2JTAXAResourceFactory
{
    String dataSourceClassName()
    {
        return "com.ibm.db2.jdbc.app.UDBXADataSource";
    }
}
