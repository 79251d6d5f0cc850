// Stands in for the database driver's JDBC 2.0 extension ConnectionEvent.
package com.ibm.db2.jdbc.app.stdext.javax.sql;

import java.sql.SQLException;
import java.util.EventObject;

public class ConnectionEvent extends EventObject
{
    private SQLException ex;

    public ConnectionEvent(PooledConnection source)
    {
        super(source);
    }

    public ConnectionEvent(PooledConnection source, SQLException ex)
    {
        super(source);
        this.ex = ex;
    }

    public SQLException getSQLException()
    {
        return ex;
    }
}
