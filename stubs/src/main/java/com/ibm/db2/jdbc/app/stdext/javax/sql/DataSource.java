// Stands in for the database driver's JDBC 2.0 extension DataSource.
package com.ibm.db2.jdbc.app.stdext.javax.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface DataSource
{
    public Connection getConnection() throws SQLException;
    public Connection getConnection(String user, String password) throws SQLException;
}
