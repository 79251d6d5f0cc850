// Stands in for the database driver's JDBC 2.0 extension XAConnection.
package com.ibm.db2.jdbc.app.stdext.javax.sql;

import com.ibm.db2.jdbc.app.jta.javax.transaction.xa.XAResource;

import java.sql.SQLException;

public interface XAConnection extends PooledConnection
{
    public XAResource getXAResource() throws SQLException;
}
