// Stands in for the database driver's JDBC 2.0 extension PooledConnection.
package com.ibm.db2.jdbc.app.stdext.javax.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface PooledConnection
{
    public Connection getConnection() throws SQLException;
    public void close() throws SQLException;
    public void addConnectionEventListener(ConnectionEventListener listener);
    public void removeConnectionEventListener(ConnectionEventListener listener);
}
