// Stands in for the database driver's JDBC 2.0 extension XADataSource.
package com.ibm.db2.jdbc.app.stdext.javax.sql;

import java.sql.SQLException;

public interface XADataSource
{
    public XAConnection getXAConnection() throws SQLException;
    public XAConnection getXAConnection(String user, String password) throws SQLException;
}
