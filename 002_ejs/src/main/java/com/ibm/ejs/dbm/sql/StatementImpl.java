/*
 * Wraps a driver Statement taken from a pooled connection so each call first checks that this
 * wrapper still owns the connection, and execute-type calls also join the thread's transaction
 * before any SQL runs. Each delegating method calls connObj.updateLastUsedTimeStamp(verifyTS)
 * first. Apart from cancel, unwrap and isWrapperFor, a false result throws
 * ConnectionPreemptedException and the driver is not called. Execute methods follow one order:
 * preemption check, enlistXAResourceIfNec, markTranActive, then the driver call, with failures
 * passed through a stale-connection test. enlistXAResourceIfNec uses TranContext to find the
 * thread's coordinator. It registers the connection once per transaction and records the
 * coordinator on connObj so later statements skip registration.
 */
package com.ibm.ejs.dbm.sql;

import com.ibm.db2.jdbc.app.jta.javax.transaction.xa.XAResource;
import com.ibm.db2.jdbc.app.stdext.javax.sql.XAConnection;
import com.ibm.ejs.dbm.DBPortability;
import com.ibm.ejs.dbm.jdbcext.ConnectionObject;
import com.ibm.ejs.dbm.jdbcext.ConnectionPool;
import com.ibm.ejs.dbm.jdbcext.ConnectionPreemptedException;
import com.ibm.ejs.dbm.jdbcext.ConnectionSync;
import com.ibm.ejs.dbm.jdbcext.Rmid;
import com.ibm.ejs.dbm.jdbcext.StaleConnectionException;
import com.ibm.ejs.dbm.jdbcext.TranUtil;
import com.ibm.ejs.jts.jta.JTSXA;
import com.ibm.ejs.jts.txjdbc.odbc.TxJdbcOdbcConnection;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.tran.SyncDriverFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorOperations;
import org.omg.CosTransactions.Status;

/**
 * The StatementImpl class implements Statement and provides an OSE
 * proprietary Statement implementation by overriding methods
 * that require local or extend transaction support.
 *
 * @see ConnectionObject
 * @see Connection
 * @see ResultSet
 */
public class StatementImpl implements Statement
{
    /**
     * Pooled connection this statement belongs to. It answers the preemption check and holds the
     * recorded coordinator, the stale flag and the containing pool that enlistment and error
     * handling read.
     */
    protected ConnectionObject connObj;
    /**
     * Driver statement every call is delegated to once the checks pass; unwrap never returns it.
     */
    protected Statement stmt;
    /**
     * Token passed to updateLastUsedTimeStamp on every checked call; the -1 default is always
     * replaced by the constructor argument.
     */
    protected long verifyTS = -1;
    /**
     * Source of the object each ConnectionSync participant is added to; create() is called afresh
     * on every registration in enlistXAResourceIfNec.
     */
    protected SyncDriverFactory sdFactory;

    private static final TraceComponent tc = Tr.register(StatementImpl.class);

    public StatementImpl (Statement stmt, ConnectionObject connObj, long verifyTS, SyncDriverFactory sdFactory)
    {
        this.stmt = stmt;
        this.connObj = connObj;
        this.verifyTS = verifyTS;
        this.sdFactory = sdFactory;
    }


    // ---- Start of OSE additions ----//


    /**
     * overrides Statement.cancel.  If its connection has been preempted,
     * a warning is traced and the statement is cancelled anyway.
     */
     public void cancel() throws SQLException {
       // Unlike every other checked method, a false result here only traces a warning: the driver
       // cancel still runs, so a cancel request is never refused because of preemption.
       if( !connObj.updateLastUsedTimeStamp(verifyTS) ) {
           Tr.warning(tc, "Statement was cancelled by another thread");
       }
       stmt.cancel();
    }

    /**
     * overrides Statement.clearWarnings.  Statement.clearWarnings must throw
     * SQLException if its connection has been preempted.
     */
    public void clearWarnings() throws SQLException {
        // A true result means this wrapper still owns the connection; otherwise the driver is
        // skipped and the exception below is thrown.
        if( connObj.updateLastUsedTimeStamp(verifyTS) ) {
            stmt.clearWarnings();
            return;
        }
        throw new ConnectionPreemptedException();
    }

    /**
     * overrides Statement.close.  Statement.close must throw SQLException
     * if its connection has been preempted.
     */
    public void close () throws SQLException {
        // On a preempted connection the driver close is not called; the caller gets the exception
        // instead.
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            stmt.close();
       else
            throw new ConnectionPreemptedException();
    }

    /**
     * overrides Statement.execute.  This method enforces transaction policy
     * for the update.  This method delay 1PC transaction start until now.
     */
    public boolean execute(String sql) throws SQLException {
        Tr.entry(tc, "execute");
        boolean ret;
        // Order matters: the preemption check comes first so a preempted connection is never
        // enlisted, and enlistment precedes markTranActive and the driver call so SQL runs only
        // after registration with the thread's transaction has succeeded.
        try {
            if( !connObj.updateLastUsedTimeStamp(verifyTS) )
                throw new ConnectionPreemptedException();

            enlistXAResourceIfNec();
            connObj.markTranActive();
            ret = stmt.execute(sql);
            return ret;
        } catch (SQLException sqle) {
          Tr.event(tc, "stmt.execute failed: ", sqle);
          // Any SQLException from enlistment or the driver lands here; the pool's database code
          // lets DBPortability decide whether the error means the connection is stale.
          ConnectionPool pool = connObj.getContainingPool();
          int dbCode = pool.getDBCode();
          if (DBPortability.isStaleConnectionException(sqle, dbCode))
          {
            // Records the stale state on connObj before rethrowing, and the new exception wraps
            // the original error as its cause.
            connObj.setIsStale(true);
            throw new StaleConnectionException(sqle);
          }
          else
            throw sqle;
        } finally {
          // Runs on success and on every exception, so entry and exit trace records always pair.
          Tr.exit(tc, "execute");
        }
    }

    /*
     * helper routine to enlist xa resource or register with 1pc transaction
   */
    protected void enlistXAResourceIfNec() throws SQLException
    {
        // Three registration paths are tried in order: an XA connection, then a pool flagged
        // TxJdbc-compliant, then plain one-phase commit. Each registers only when
        // TranContext.contextChanged reports that the thread's transaction differs from the
        // coordinator recorded on connObj, so a second statement in the same transaction passes
        // straight through.
        Tr.entry(tc, "enlistXAResourceIfNec");
        // Enforce Transaction policy.

        if( !TranContext.localTransaction() ) {
            // Reached only when the thread has a coordinator; with none, the method does nothing
            // but trace entry and exit.
            XAConnection xaConn = connObj.getXAConnection();
            boolean txJdbcCompliant = connObj.getContainingPool().isTxJdbcCompliant();
            // A non-null XA connection takes precedence over the TxJdbc flag, so if both hold the
            // XA path is used.
            if (xaConn != null)
            {
                // this is an XA connection
                Coordinator currentcoord = TranContext.currentCoordinator();
                if (currentcoord != null)
                {
                    // Only an active transaction may take new work; for example, a coordinator
                    // reporting StatusMarkedRollback or StatusCommitting fails the statement here
                    // before any enlistment.
                    Status s = ((CoordinatorOperations) currentcoord).get_status();
                    Tr.debug(tc, "Transaction status: ", TranUtil.statusToString(s));
                    if (s != Status.StatusActive) {
                        Tr.warning(tc, "The transaction state is invalid");
                        // Exit is traced by hand before each throw because this method has no
                        // finally block.
                        Tr.exit(tc, "enlistXAResourceIfNec");
                        throw new SQLException ("Invalid transaction state");
                    }
                }

                XAResource xaRes = xaConn.getXAResource();
                // The XA resource is fetched before the context check, so it is obtained even when
                // no enlistment follows.
                if( TranContext.contextChanged(connObj.getCoordinator()) ) {
                    ConnectionPool pool = connObj.getContainingPool();
                    // Enlists using the resource manager id derived from the XA resource and the
                    // pool's credentials; a false return is turned into an SQLException below.
                    boolean ret = JTSXA.enlist(xaRes, connObj.getXADataSource(),
                                            Rmid.getRmid(xaRes),
                                            pool.getUser(),
                                            pool.getPassword());
                    if (ret==false) {
                        Tr.warning(tc, "Method enlist on JTSXA failed");
                        Tr.exit(tc, "enlistXAResourceIfNec");
                        throw new SQLException ("enlist in transaction fails");
                    }
                    // remember coordinator to detect boundary crossing
                    Coordinator coord = TranContext.currentCoordinator();
                    // Recorded only after participant registration succeeds, so a failed
                    // registration is attempted again by the next statement in this transaction.
                    // The ConnectionSync participant ties the pooled connection to the outcome of
                    // this transaction.
                    ConnectionSync connSync = new ConnectionSync(connObj.getContainingPool(), connObj);
                    try {
                        // If this fails after a successful enlist, the coordinator stays
                        // unrecorded, so the next statement repeats the enlist as well as the
                        // registration.
                        sdFactory.create().addParticipant(connSync);
                    }
                    catch  (Exception ex) {
                        Tr.event(tc, "failed to register connection with tx", ex);
                        throw new SQLException ("failed to register with tx");
                    }
                    connObj.setCoordinator(coord);
                    Tr.event(tc, "enlist XAResource w/ JTS:", connObj.getCoordinator());
                }
            }
            else if (txJdbcCompliant) {
                // this is a TxJdbcConnection
                Coordinator currentcoord = TranContext.currentCoordinator();
                if (currentcoord != null)
                {
                    // Same active-status guard as the XA path, applied before this path's
                    // enlistment.
                    Status s = ((CoordinatorOperations) currentcoord).get_status();
                    Tr.debug(tc, "Transaction status: ", TranUtil.statusToString(s));
                    if (s != Status.StatusActive) {
                        Tr.warning(tc, "The transaction state is invalid");
                        Tr.exit(tc, "enlistXAResourceIfNec");
                        throw new SQLException ("Invalid transaction state");
                    }
                }

                // enlist with OTS if necessary
                if( TranContext.contextChanged(connObj.getCoordinator()) ) {
                    // register with OTS

                    int rmid = ((TxJdbcOdbcConnection)connObj.getConnection()).getRmid();
                    // The resource manager id comes from the underlying connection cast to
                    // TxJdbcOdbcConnection, so a pool flagged compliant must hand out connections
                    // of that type or a ClassCastException follows.
                    if (!com.ibm.ejs.jts.jtsxa.JTSXA.enlist(rmid))
                    {
                        Tr.warning(tc, "Method enlist on JTSXA failed");
                        Tr.exit(tc, "enlistXAResourceIfNec");
                        throw new SQLException ("enlist in transaction fails");
                    }
                    Tr.event(tc, "enlist TxJdbcOdbcConnection w/ JTS:", connObj.getCoordinator());

                    // remember coordinator to detect boundary crossing
                    Coordinator coord = TranContext.currentCoordinator();
                    ConnectionSync connSync = new ConnectionSync(connObj.getContainingPool(), connObj);
                    try {
                        // As in the XA path, the coordinator is recorded only after this
                        // registration succeeds.
                        sdFactory.create().addParticipant(connSync);
                    }
                    catch  (Exception ex) {
                        Tr.event(tc, "failed to register connection with tx", ex);
                        throw new SQLException ("failed to register with tx");
                    }
                    connObj.setCoordinator(coord);
                }
            }
            else {
                // One-phase path: there is no resource enlistment, only local transaction mode on
                // the driver connection plus a ConnectionSync participant registered with the
                // transaction.
                if (TranContext.contextChanged(connObj.getCoordinator()) ) {
                    // register a synchronization for 1PC
                    Coordinator coord = TranContext.currentCoordinator();
                    try {
                        // Turning off auto-commit makes the statements that follow accumulate in
                        // one database transaction instead of each committing on its own.
                        connObj.getConnection().setAutoCommit(false);
                    }
                    catch (Exception e) {
                        // set auto commit failure fails the statement
                        Tr.event(tc, "setAutoCommit(false) failed.");
                        throw e;
                    }
                    // A failed setAutoCommit fails the statement before the coordinator is
                    // recorded or the synchronization registered.
                    ConnectionSync connSync = new ConnectionSync(connObj.getContainingPool(), connObj);
                    try {
                        sdFactory.create().addParticipant(connSync);
                    }
                    catch  (Exception ex) {
                        Tr.event(tc, "failed to register connection with tx", ex);
                        throw new SQLException ("failed to register with tx");
                    }
                    // Recording the coordinator last means any failure above leaves contextChanged
                    // true, so the next statement repeats the whole setup.
                    connObj.setCoordinator(coord);
                    Tr.event(tc, "register synchronization to JTS for 1PC:", connObj.getCoordinator());
                }
            }
        }
        // Reached by every path that succeeds, including the no-transaction and already-registered
        // cases.
        Tr.exit(tc, "enlistXAResourceIfNec");
    }

    /**
     * overrides Statement.executeQuery.  This method enforces transaction policy
     * for the query.  This method delays one phase commit transaction start
     * until now.
     *
     * @param sql SQL statement
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        Tr.entry(tc, "executeQuery");
        ResultSet ret;
        // Same sequence and stale handling as execute(String); only the driver call and trace
        // label differ.
        try {
            if( !connObj.updateLastUsedTimeStamp(verifyTS) )
                throw new ConnectionPreemptedException();

            // enlist the XAResource if needed
            enlistXAResourceIfNec();
            connObj.markTranActive();
            // The driver's result set is returned as is, so calls made on it do not pass through
            // this class's preemption check.
            ret = stmt.executeQuery(sql);
            return ret;
        } catch (SQLException sqle)  {
          Tr.event(tc, "stmt.executeQuery failed: ", sqle);
          ConnectionPool pool = connObj.getContainingPool();
          int dbCode = pool.getDBCode();
          if (DBPortability.isStaleConnectionException(sqle, dbCode))
          {
            connObj.setIsStale(true);
            throw new StaleConnectionException(sqle);
          }
          else
            throw sqle;
        } finally {
          Tr.exit(tc, "executeQuery");
        }
    }

    /**
     * overrides Statement.executeUpdate.  This method enforces transaction policy
     * for the update.  This method delay 1PC transaction start until now.
     */
    public int executeUpdate(String sql) throws SQLException {
        // Same sequence and stale handling as execute(String), returning the driver's update count
        // unchanged.
        Tr.entry(tc, "executeUpdate");
        int ret;
        try {
            if( !connObj.updateLastUsedTimeStamp(verifyTS) )
                throw new ConnectionPreemptedException();

            enlistXAResourceIfNec();
            connObj.markTranActive();
            ret = stmt.executeUpdate(sql);
            return ret;
        } catch (SQLException sqle) {
          Tr.event(tc, "stmt.executeUpdate failed: ", sqle);
          ConnectionPool pool = connObj.getContainingPool();
          int dbCode = pool.getDBCode();
          if (DBPortability.isStaleConnectionException(sqle, dbCode))
          {
            connObj.setIsStale(true);
            throw new StaleConnectionException(sqle);
          }
          else
            throw sqle;
        } finally {
          Tr.exit(tc, "executeUpdate");
        }
    }


    /**
     * overrides Statement.getMaxFieldSize.
     */
    public int  getMaxFieldSize() throws SQLException {
        // Like the other plain accessors and setters, this makes only the preemption check: no
        // enlistment and no stale test, so a driver error propagates exactly as thrown.
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            return stmt.getMaxFieldSize();
        else
            throw new ConnectionPreemptedException();
    }

    /**
     * overrides Statement.getMaxRows.
     */
     public int  getMaxRows() throws SQLException {
         if( connObj.updateLastUsedTimeStamp(verifyTS) )
             return stmt.getMaxRows();
        else
            throw new ConnectionPreemptedException();
    }


    /**
     * overrides Statement.getMoreResults.
     */
    public boolean getMoreResults() throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            return stmt.getMoreResults();
        else
            throw new ConnectionPreemptedException();
    }


    /**
     * overrides Statement.getQueryTimeout.
     */
    public int getQueryTimeout() throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            return stmt.getQueryTimeout();
        else
            throw new ConnectionPreemptedException();
    }

    /**
     * overrides Statement.getResultSet.
     */
    public ResultSet getResultSet() throws SQLException {
        // Returns the driver's result set as is, as executeQuery does.
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            return stmt.getResultSet();
        else
            throw new ConnectionPreemptedException();
    }

    /**
     * overrides Statement.getUpdateCount.
     */
    public int getUpdateCount() throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            return stmt.getUpdateCount();
        else
            throw new ConnectionPreemptedException();
    }

     /**
     * overrides Statement.getWarnings.
     */
    public SQLWarning getWarnings() throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            return stmt.getWarnings();
        else
            throw new ConnectionPreemptedException();
    }


    /**
     * overrides Statement.setCursorName.
     */
    public void setCursorName(String name) throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            stmt.setCursorName(name);
        else
            throw new ConnectionPreemptedException();
    }


    /**
     * overrides Statement.setEscapeProcessing.
     */
    public void setEscapeProcessing(boolean enable) throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            stmt.setEscapeProcessing(enable);
        else
            throw new ConnectionPreemptedException();
    }

    /**
     * overrides Statement.setMaxFieldSize.
     */
    public void setMaxFieldSize(int max) throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            stmt.setMaxFieldSize(max);
        else
            throw new ConnectionPreemptedException();
    }


    /**
     * overrides Statement.setMaxRows.
     */
    public void setMaxRows(int max) throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            stmt.setMaxRows(max);
        else
            throw new ConnectionPreemptedException();
    }

    /**
     * overrides Statement.setQueryTimeout.
     */
    public void setQueryTimeout(int seconds) throws SQLException {
        // The value goes straight to the driver; the wrapper adds no range check, so zero or
        // negative values get whatever meaning the driver gives them.
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            stmt.setQueryTimeout(seconds);
        else
            throw new ConnectionPreemptedException();
    }

    /**
     * Before a driver call, as in execute(String): the connection must not be
     * preempted, and joins the thread's transaction.
     */
    private void beginUse() throws SQLException {
        if( !connObj.updateLastUsedTimeStamp(verifyTS) )
            throw new ConnectionPreemptedException();
        // If enlistment throws, markTranActive is skipped, so the connection is marked only after
        // it has joined the current transaction or found there is none.
        enlistXAResourceIfNec();
        connObj.markTranActive();
    }

    /**
     * The exception a failed driver call throws, as in execute(String): a stale
     * connection is marked and its error wrapped.
     */
    private SQLException failed(String method, SQLException sqle) {
        // Returns instead of throwing so each caller can write throw failed(...), which lets the
        // compiler see that the catch block always leaves by exception.
        Tr.event(tc, "stmt." + method + " failed: ", sqle);
        // A non-stale error comes back as the same object, so callers rethrow the driver's
        // original exception.
        if (DBPortability.isStaleConnectionException(sqle, connObj.getContainingPool().getDBCode())) {
            connObj.setIsStale(true);
            return new StaleConnectionException(sqle);
        }
        return sqle;
    }

    /**
     * overrides Statement.execute, like execute(String).
     */
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        Tr.entry(tc, "execute");
        try {
            // Any SQLException from beginUse, whether from enlistment or the preemption check, is
            // passed through failed just like a driver error.
            beginUse();
            return stmt.execute(sql, autoGeneratedKeys);
        } catch (SQLException sqle) {
          throw failed("execute", sqle);
        } finally {
          Tr.exit(tc, "execute");
        }
    }

    /**
     * overrides Statement.execute, like execute(String).
     */
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        Tr.entry(tc, "execute");
        try {
            beginUse();
            return stmt.execute(sql, columnIndexes);
        } catch (SQLException sqle) {
          throw failed("execute", sqle);
        } finally {
          Tr.exit(tc, "execute");
        }
    }

    /**
     * overrides Statement.execute, like execute(String).
     */
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        Tr.entry(tc, "execute");
        try {
            beginUse();
            return stmt.execute(sql, columnNames);
        } catch (SQLException sqle) {
          throw failed("execute", sqle);
        } finally {
          Tr.exit(tc, "execute");
        }
    }

    /**
     * overrides Statement.executeUpdate, like execute(String).
     */
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        Tr.entry(tc, "executeUpdate");
        try {
            beginUse();
            return stmt.executeUpdate(sql, autoGeneratedKeys);
        } catch (SQLException sqle) {
          throw failed("executeUpdate", sqle);
        } finally {
          Tr.exit(tc, "executeUpdate");
        }
    }

    /**
     * overrides Statement.executeUpdate, like execute(String).
     */
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        Tr.entry(tc, "executeUpdate");
        try {
            beginUse();
            return stmt.executeUpdate(sql, columnIndexes);
        } catch (SQLException sqle) {
          throw failed("executeUpdate", sqle);
        } finally {
          Tr.exit(tc, "executeUpdate");
        }
    }

    /**
     * overrides Statement.executeUpdate, like execute(String).
     */
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        Tr.entry(tc, "executeUpdate");
        try {
            beginUse();
            return stmt.executeUpdate(sql, columnNames);
        } catch (SQLException sqle) {
          throw failed("executeUpdate", sqle);
        } finally {
          Tr.exit(tc, "executeUpdate");
        }
    }

    /**
     * overrides Statement.executeBatch, like execute(String).
     */
    public int[] executeBatch() throws SQLException {
        Tr.entry(tc, "executeBatch");
        try {
            beginUse();
            // A batch enlists before it runs, so statements queued by addBatch execute inside the
            // thread's transaction even though addBatch itself does not enlist.
            return stmt.executeBatch();
        } catch (SQLException sqle) {
          throw failed("executeBatch", sqle);
        } finally {
          Tr.exit(tc, "executeBatch");
        }
    }

    /**
     * Only this wrapper is unwrapped; the driver statement is not handed out.
     */
    public Object unwrap(Class iface) throws SQLException {
        // Matching is against the wrapper's own type, so asking for Statement yields this object;
        // an interface the wrapper does not implement fails even if the driver statement supports
        // it.
        if (iface.isInstance(this))
            return this;
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        // Agrees with unwrap: true exactly when unwrap would return this.
        return iface.isInstance(this);
    }

    public void addBatch(String sql) throws SQLException {
        // Queuing runs no SQL yet, so only the preemption check is made here; enlistment waits for
        // executeBatch.
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            stmt.addBatch(sql);
        else
            throw new ConnectionPreemptedException();
    }

    public void clearBatch() throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            stmt.clearBatch();
        else
            throw new ConnectionPreemptedException();
    }

    public void closeOnCompletion() throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            stmt.closeOnCompletion();
        else
            throw new ConnectionPreemptedException();
    }

    /**
     * Returns the driver statement's own connection, not a pooled wrapper, so calls made through
     * it skip this class's checks.
     */
    public java.sql.Connection getConnection() throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            return stmt.getConnection();
        else
            throw new ConnectionPreemptedException();
    }

    public int getFetchDirection() throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            return stmt.getFetchDirection();
        else
            throw new ConnectionPreemptedException();
    }

    public int getFetchSize() throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            return stmt.getFetchSize();
        else
            throw new ConnectionPreemptedException();
    }

    public java.sql.ResultSet getGeneratedKeys() throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            return stmt.getGeneratedKeys();
        else
            throw new ConnectionPreemptedException();
    }

    public boolean getMoreResults(int current) throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            return stmt.getMoreResults(current);
        else
            throw new ConnectionPreemptedException();
    }

    public int getResultSetConcurrency() throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            return stmt.getResultSetConcurrency();
        else
            throw new ConnectionPreemptedException();
    }

    public int getResultSetHoldability() throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            return stmt.getResultSetHoldability();
        else
            throw new ConnectionPreemptedException();
    }

    public int getResultSetType() throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            return stmt.getResultSetType();
        else
            throw new ConnectionPreemptedException();
    }

    public boolean isCloseOnCompletion() throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            return stmt.isCloseOnCompletion();
        else
            throw new ConnectionPreemptedException();
    }

    /**
     * Even this state query is refused on a preempted connection rather than answered.
     */
    public boolean isClosed() throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            return stmt.isClosed();
        else
            throw new ConnectionPreemptedException();
    }

    public boolean isPoolable() throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            return stmt.isPoolable();
        else
            throw new ConnectionPreemptedException();
    }

    public void setFetchDirection(int direction) throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            stmt.setFetchDirection(direction);
        else
            throw new ConnectionPreemptedException();
    }

    public void setFetchSize(int rows) throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            stmt.setFetchSize(rows);
        else
            throw new ConnectionPreemptedException();
    }

    public void setPoolable(boolean poolable) throws SQLException {
        if( connObj.updateLastUsedTimeStamp(verifyTS) )
            stmt.setPoolable(poolable);
        else
            throw new ConnectionPreemptedException();
    }
}
