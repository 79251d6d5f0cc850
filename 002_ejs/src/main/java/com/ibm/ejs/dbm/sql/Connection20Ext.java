/*
 * Presents a pooled connection to a single connection-event listener and turns close into handing
 * the connection back rather than closing it physically. close takes one of two paths depending on
 * whether TranUtil supplies a transaction Coordinator. Without one, it settles local transaction
 * state, clears the connection object's tracking, closes its registered prepared statements and
 * fires connectionClosed on the listener. With one, it only marks the connection closed. The first
 * path calls the listener, so addConnectionEventListener has to be called before close takes that
 * path.
 */
package com.ibm.ejs.dbm.sql;

import com.ibm.db2.jdbc.app.stdext.javax.sql.ConnectionEvent;
import com.ibm.db2.jdbc.app.stdext.javax.sql.ConnectionEventListener;
import com.ibm.db2.jdbc.app.stdext.javax.sql.PooledConnection;
import com.ibm.ejs.dbm.DBPortability;
import com.ibm.ejs.dbm.jdbcext.ConnectionObject;
import com.ibm.ejs.dbm.jdbcext.ConnectionPreemptedException;
import com.ibm.ejs.dbm.jdbcext.TranUtil;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.tran.SyncDriverFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.omg.CosTransactions.Coordinator;

public class Connection20Ext extends ConnectionImpl
    implements PooledConnection
{
    private static TraceComponent tc = Tr.register(Connection20Ext.class);

    /**
     * Event listener
     */
    protected ConnectionEventListener listener;

    private ConnectionEventListener listen;

    public Connection20Ext(ConnectionObject connObj, SyncDriverFactory sdFactory)
    {
        super(connObj, sdFactory); // base constructor
    }

    public void close() throws SQLException
    {
        // Over/side-step the property automatic down call. We are
        // really not closing the connection here. We are just
        // returning the connection back to the pool.

        Coordinator coord = TranUtil.getCoordinator();

        Tr.entry(tc, "close");

        if (listener == null)
        {
            Tr.fatal(tc, "registered event listener object is null");
        }

        // No coordinator: this is the local path, which ends by notifying the listener.
        if (coord == null)
        {
            try
            {
                // Check for batch commit mode.
                if (getAutoCommit() == false)
                {
                    Tr.debug(tc, "Batch commit mode.");

                    // JDBC Compliance check.
                    if (connObj.getContainingPool().isTxJdbcCompliant())
                    {
                        // Runs only when autocommit is off and the pool reports itself transaction
                        // JDBC compliant. The query's result is discarded and any SQLException
                        // from it is ignored, so its outcome never changes what close does next.
                        Statement stmt = null;
                        try
                        {
                            Tr.event(tc, "Execution of a dummy statement");
                            stmt = createStatement();
                            stmt.executeQuery("SELECT * from dummytable");
                        }
                        catch (SQLException sqle)
                        {

                        }
                        finally
                        {
                            // The statement is closed in finally whether or not the query failed,
                            // and a failed close is only traced.
                            try
                            {
                                if (stmt != null)
                                {
                                    stmt.close();
                                }
                            }
                            catch (SQLException sqle)
                            {
                                Tr.event(tc, "Statement close failure");
                            }
                        }
                    }

                    // Rollback (if) any transaction active on the connection
                    // before closing it.

                    if (connObj.isTranActive())
                    {
                        Tr.event(tc, "rollback active tran on conn before close.");

                        try
                        {
                            // Rolls back only when connObj reports an active transaction; a
                            // failure is ignored so that close carries on.
                            rollback();
                        }
                        catch (Exception ex1)
                        {
                            Tr.event(tc, "rollback fail. Ignore ... ");
                        }
                    }
                }

                Tr.event(tc, "reset the active transaction tracking status ...");

                // Commit on close for database code 5.

                int dbCode = connObj.getContainingPool().getDBCode();

                // Database code 5 gets a commit on every local-path close, whatever the autocommit
                // setting, and any exception from commit is swallowed.
                if (dbCode == 5)
                {
                    try
                    {
                        Tr.event(tc, "=========== batch mode commit ==========");
                        commit();
                    }
                    catch (Exception ex1)
                    {
                        Tr.event(tc, "SQLException ... ignore");
                    }
                }
            }
            catch (ConnectionPreemptedException ce)
            {
                // Rethrowing leaves the method at once, so for a preempted connection the tracking
                // reset, statement flush and close event below are skipped.
                throw ce;
            }
            catch (SQLException se)
            {
                Tr.debug(tc, "Exception on close: ", se);

                // Check for bad connection exception
                int dbCode = connObj.getContainingPool().getDBCode();
                // Other SQLExceptions, for example from getAutoCommit, are traced. If
                // DBPortability classes one as stale for this database code, the connection object
                // is flagged stale, and close still continues.
                if (DBPortability.isStaleConnectionException(se, dbCode))
                {
                    connObj.setIsStale(true);
                }
            }

            // Reset the transaction active flag.
            connObj.resetTranActive();

            // Close the registered prepared statements.
            Tr.event(tc, "flush the registered statement handle ...");
            // These steps run after any outcome of the block above except a rethrown preemption.
            connObj.closePrepStmt();

            // Now fire the close event.

            ConnectionEvent connEvent = new ConnectionEvent(this);
            // The event's source is this wrapper, and the listener call is the last step of the
            // local path.
            listener.connectionClosed(connEvent); // close event
        }
        else
        {
            Tr.event(tc, "connection marked close");
            // With a coordinator present, close only records the intent, on the connection object
            // and in the inherited markedClose flag; no rollback, statement flush or event happens
            // here.
            connObj.markAsClose();
            markedClose = true;
        }

        Tr.exit(tc, "close");

    }

    /**
     * Returns the connection object
     */

    public ConnectionObject getConnObj()
    {
        // Exposes the inherited connection object that close works on.
        return connObj;
    }

    /**
     * OPERATION: addConnectionEventListener
     */

    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        Tr.entry(tc, "addConnectionEventListner", listener);
        // Only one listener is kept; a second call replaces the first.
        this.listener = listener; // start listening

        Tr.exit(tc, "addConnectionEventListener");
    }

    /**
     * OPERATION: removeConnectionEventListener
     */

    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        Tr.entry(tc, "removeConnectionEventListener", listener);
        // Clears the slot, whatever listener is passed in.
        this.listener = null;

        Tr.exit(tc, "removeConnectionEventListener");
    }

    public Connection getConnection()
    throws SQLException
    {
        throw new SQLException("Not implemented");
    }

}
