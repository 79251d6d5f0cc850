/*
 * Pairs a JDBC ResultSet with the Connection it came from. close releases only the result set,
 * while closeConnectionIfNec commits and then closes the connection.
 */
package com.ibm.ejs.persistence;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.omg.CosTransactions.Coordinator;

public class EJSResultSet
{
    private TraceComponent tc =
        Tr.register(EJSResultSet.class);

    Connection connection;
    ResultSet resultSet;

    public EJSResultSet(ResultSet r, Connection c)
    {
        connection = c;
        resultSet = r;
    }

    public void close()
        throws SQLException
    {
        resultSet.close();
    }

    public void closeConnectionIfNec()
    {
        Coordinator coord = null;

        try {
            // coord is set to null just above, so this branch is always taken.
            if (coord == null) {
                try {
                    connection.commit();
                } finally {
                    // The finally block closes the connection even when the commit throws.
                    connection.close();
                }
            }
        } catch (SQLException ex) {
            // A failed commit is logged as a warning and not rethrown; the connection is still closed.
            Tr.warning(tc, "Failed to commit: {0}", new Object[] { ex});
        }
    }
}
