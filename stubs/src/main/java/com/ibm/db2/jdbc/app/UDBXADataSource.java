// Stands in for the XA data source of DB2 on AS/400, handing on to an in-memory H2 database of the same name.
package com.ibm.db2.jdbc.app;

public class UDBXADataSource extends COM.ibm.db2.jdbc.DB2XADataSource
{
}
