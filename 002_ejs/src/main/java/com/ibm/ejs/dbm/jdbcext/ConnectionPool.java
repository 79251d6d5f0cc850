/*
 * Pools database connections for one data source, handing each caller a wrapper around a pooled
 * ConnectionObject and taking it back when the wrapper is closed, reports an error, or its
 * transaction ends. There are two construction modes: an XA mode draws XAConnections from an XA
 * data source and enlists their XA resources in the current global transaction, while a
 * driver-manager mode opens plain JDBC connections from a URL. Connections move between a free
 * queue and an in-use queue under the pool's monitor, and totalConnections counts both. Callers
 * block with wait/notify when the free queue is empty and the maximum is reached. Within a global
 * transaction one connection is bound to each coordinator in connectionTable and reference
 * counted, so repeated requests share it. Alarms periodically close idle free connections above
 * the minimum and reclaim in-use connections left untouched for an orphan period, and stale
 * connections are destroyed instead of being reused.
 */
package com.ibm.ejs.dbm.jdbcext;

import com.ibm.db2.jdbc.app.jta.javax.transaction.xa.XAResource;
import com.ibm.db2.jdbc.app.stdext.javax.sql.ConnectionEvent;
import com.ibm.db2.jdbc.app.stdext.javax.sql.ConnectionEventListener;
import com.ibm.db2.jdbc.app.stdext.javax.sql.XAConnection;
import com.ibm.db2.jdbc.app.stdext.javax.sql.XADataSource;
import com.ibm.db2.jdbc.app.stdext.udb.DB2XADataSource;
import com.ibm.ejs.container.tran.TransactionControlImpl;
import com.ibm.ejs.dbm.DBPortability;
import com.ibm.ejs.dbm.sql.Connection20Ext;
import com.ibm.ejs.dbm.sql.ConnectionImpl;
import com.ibm.ejs.dbm.util.Queue;
import com.ibm.ejs.dbm.util.QueueElement;
import com.ibm.ejs.jts.jta.JTSXA;
import com.ibm.ejs.jts.txjdbc.odbc.TxJdbcOdbcConnection;
import com.ibm.ejs.perf.epm.Epm;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.am.AlarmListener;
import com.ibm.ejs.util.am.AlarmManager;
import com.ibm.ejs.util.tran.SyncDriver;
import com.ibm.ejs.util.tran.SyncDriverCreationFailure;
import com.ibm.ejs.util.tran.SyncDriverFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorOperations;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.Status;

/**
 * Listens to alarm callbacks for idle and orphan collection, and to connection events from
 * XAConnections and Connection20Ext wrappers. Both listener paths end in freeConnection or in one
 * of the collection passes.
 */
public class ConnectionPool implements AlarmListener, ConnectionEventListener {
    private static final TraceComponent tc = Tr.register(ConnectionPool.class);

    /**
     * Maps a transaction Coordinator to the ConnectionObject bound to it, so every getConnection
     * call in the same global transaction receives the same physical connection. Entries are
     * removed when the connection is freed, preempted or fails during setup.
     */
    protected Hashtable connectionTable;

    protected PoolSpec poolSpec;

    // a free list of connections
    protected Queue connections = new Queue();

    // a list of in-use connections
    protected Queue usedconnections = new Queue();

    /**
     * Maps each XAConnection to its ConnectionObject in XA mode. It is filled when a connection is
     * handed out and cleared in ReturnConnectionToFreePool, and the event handlers use it to find
     * the pooled object when the event source is not a Connection20Ext.
     */
    protected Hashtable mapTable;

    /**
     * Set by closeAll; once true, ReturnConnectionToFreePool closes returned connections instead
     * of queuing them again.
     */
    protected boolean poolHasBeenClosed = false;

    // Database user name to be used to create connections
    protected String user;

    /**
     * JDBC URL used only in driver-manager mode. It is null in XA mode, and the trace messages
     * then fall back to the data source name.
     */
    protected String url;

    // Database account password to be used to create connections
    protected String password;

    /**
     * JNDI-style name holding the data source name before '.jdbc' and the URL after it; see
     * getDSName and getDbUrl.
     */
    protected String qualifiedName;

    // name (in Resource Administrator) of the data source
    // definition that is used to create connection objects
    protected String dataSourceName;

    // synchronizaiton driver factory
    protected SyncDriverFactory sdFactory;

    /**
     * Properties passed to DriverManager.getConnection in driver-manager mode. They are built once
     * in the constructor and reused whenever the pool expands.
     */
    protected Properties connProps;

    // total # of all connections managed in the pool (i.e.
    // connections in the free list and in-use list).
    // It should only be accessed within synchronized methods
    // to guarantee its always consistent with number of
    // connections in the pool
    protected int totalConnections;

    // time at which the pool last became exhausted (for EPM)
    protected long timePoolExhausted;

    /**
     * Set when a handout from the free queue leaves the pool exhausted, and cleared on the next
     * return to the free queue. It is only set when EPM data exists, and it pairs with
     * timePoolExhausted to report the time spent maxed out.
     */
    protected boolean poolExhausted;

    // hold the EPM connection pool instrument class
    protected ConnectionPoolEpm epmData;

    protected int epmLevel = 3;

    /**
     * True for pools built from an XA data source and cleared by the second constructor; most
     * close, enlist and mapping steps branch on it.
     */
    boolean JTACompliant = true;

    /**
     * Set from the URL in driver-manager mode. When true, enlistment uses the connection's own
     * resource manager id, and the autocommit and isolation adjustments are skipped.
     */
    boolean TxJdbcCompliant = false;

    /**
     * Set from the URL in driver-manager mode and only reported through isIDBCompliant.
     */
    boolean IDBCompliant = false;

    /**
     * Source of new XAConnections in XA mode, also passed to each ConnectionObject and to
     * JTSXA.enlist; it is null in driver-manager mode.
     */
    private DB2XADataSource xaDs;

    private int minFreeConnection = 1;

    /**
     * Database kind code from DBPortability, read from the metadata of the first pooled
     * connection. It stays -1 when the pool starts empty or metadata retrieval fails, and it is
     * passed to every stale-connection check.
     */
    private int dbCode = -1;

    /**
     * Read and changed only while the pool monitor is held. It decides whether a return should
     * notify, and whether a new request must yield to threads already waiting.
     */
    int nWaiters; // keep track of how many threads waiting for connection

    /* ------------------------------------------------------------ */
    /* Definitions and initialization for ConnectionPool object */
    /* ------------------------------------------------------------ */

    private static final Integer ORPHAN_ALARM = new Integer(1);

    /**
     * Alarm context objects handed to AlarmManager. alarm() compares the returned context by
     * reference, so only these exact instances select a collection pass.
     */
    private static final Integer IDLE_ALARM = new Integer(2);

    /**
     * Names indexed by the JDBC isolation constant, whose values are 0, 1, 2, 4 and 8, so the
     * slots between them hold an illegal-level marker; for example, index 8 yields
     * TRANSACTION_SERIALIZABLE.
     */
    private static final String[] ISOLATION_STR = new String[] {
            "TRANSACTION_NONE",
            "TRANSACTION_READ_UNCOMMITTED",
            "TRANSACTION_READ_COMMITTED",
            "-- ILLEGAL ISOLATION LEVEL --", // IS 3
            "TRANSACTION_REPEATABLE_READ",
            "-- ILLEGAL ISOLATION LEVEL --", // IS 5
            "-- ILLEGAL ISOLATION LEVEL --", // IS 6
            "-- ILLEGAL ISOLATION LEVEL --", // IS 7
            "TRANSACTION_SERIALIZABLE" };

    /**
     * Creates a pool with no PoolSpec, data source or tables. Methods that read poolSpec,
     * connectionTable or mapTable need those fields set first.
     */
    public ConnectionPool()
    {
    }

    /**
     * Builds an XA-mode pool: it clamps the minimum to the maximum, opens that many XAConnections,
     * registers this pool as the event listener of each one, and arms the alarms. The data source
     * must be the XA data source subclass named in the cast below, otherwise a ClassCastException
     * is thrown. On SQLException every connection opened so far is closed and the exception is
     * rethrown.
     */
    public ConnectionPool(String qualifiedName,
                          String user,
                          String password,
                          PoolSpec poolSpec,
                          XADataSource xaDataSource,
                          SyncDriverFactory sdFactory) throws SQLException {
        this.qualifiedName = qualifiedName;
        this.poolSpec = poolSpec;

        // A minimum above the maximum is lowered in the shared PoolSpec itself; for example, min 5
        // and max 3 leaves min 3, so three connections are opened.
        if (poolSpec.getMinConnections() > poolSpec.getMaxConnections())
            poolSpec.setMinConnections(poolSpec.getMaxConnections());
        int size = poolSpec.getMinConnections();
        // The count is set to the target before any connection exists. If creation fails partway,
        // closeAll decrements it once for each connection it closes.
        totalConnections = size;

        poolExhausted = false;

        mapTable = new Hashtable();

        this.user = user;
        this.password = password;
        xaDs = (DB2XADataSource) xaDataSource;
        this.dataSourceName = getDSName(qualifiedName);
        this.sdFactory = sdFactory;

	// Instantitate the EPM instrument class if instrument is enabled
        if (!(Epm.isDisabled())) {
            // EPM data exists only when instrumentation is enabled, and every later EPM update
            // checks epmData for null.
            epmData = new ConnectionPoolEpm(this);
        }


        if (tc.isEventEnabled())
            Tr.event(tc,
                "Creating connection pool: dataSource = " + dataSourceName + ", size = " + size +
                ", user = " + user + ", passwd specified = " + (password != null));

        try {
            connectionTable = new Hashtable();
            // fill the free list with Connection objects
            for (int i = 0; i < size; ++i) {


                if (tc.isEventEnabled())
                    Tr.event(tc, "Creating connection " + i);

                XAConnection xaConnection = null;
                if (user == null)
                    xaConnection = xaDs.getXAConnection();
                else
                    xaConnection = xaDs.getXAConnection(user, password);

                // Registering this listener lets close and error events on this XAConnection reach
                // connectionClosed and connectionErrorOccurred.
                xaConnection.addConnectionEventListener(this);

                ConnectionObject connObj = null;
                connObj = new ConnectionObject(xaConnection, xaDs, this);

                connObj.InitEpmData(epmData); // wire each connection object with pool EPM obj.

                // add connection to head of queue.
                connections.addToHead(connObj);
            }

            // The alarms are armed only after all initial connections exist, so the first idle
            // pass sees the full minimum set.
            setupAlarm(poolSpec);

            // Keep track of the number of creates already done, for EPM
            if (epmData != null) {
                epmData.setNumCreates(size);
                epmData.setAvgPoolSize(size);
            }

            // dbCode can only be read from a live connection, so an empty initial pool leaves it
            // at -1.
            if (size > 0)
            {
                dbCode = getDBCode((ConnectionObject) connections.getHead());
            }
        } catch (SQLException e) {
            Tr.warning(tc, "Failure while creating XAConnection {0}",
                       new Object[] { e });
            // closeAll also marks the pool closed, so a half-built pool never queues returned
            // connections again.
            closeAll();
            throw e;
        }
    }

    /**
     * Builds a driver-manager pool from the URL embedded in qualifiedName, opening the minimum
     * number of plain JDBC connections with the user, password and fixed cursor properties. No
     * event listener is set on these connections; close and error events arrive through the
     * Connection20Ext wrappers made in getConnWrapper.
     */
    public ConnectionPool(String qualifiedName, // com.ibm.ejs.dbm.jdbc.xxx
                          String user,
                          String password,
                          PoolSpec poolSpec,
                          SyncDriverFactory sdFactory) throws SQLException {
        this.JTACompliant = false;
        this.qualifiedName = qualifiedName;
        this.user = user; // user + pool spec -> URL + connProps
        this.url = getDbUrl(qualifiedName);
        this.password = password;
        this.dataSourceName = getDSName(qualifiedName);
        this.sdFactory = sdFactory;
        this.poolSpec = poolSpec;

        if (poolSpec.getMinConnections() > poolSpec.getMaxConnections())
            poolSpec.setMinConnections(poolSpec.getMaxConnections());

        int size = poolSpec.getMinConnections();
        totalConnections = size;

        poolExhausted = false;

        // The protocol flags are derived from the URL before any connection opens, so the enlist
        // and autocommit choices stay fixed for the life of the pool.
        TxJdbcCompliant = ProtocolUtil.isTxJdbcOdbcConnection(url);
        IDBCompliant = ProtocolUtil.isIDBConnection(url);

        // Instantitate the EPM instrument class if instrument is enabled
	if (!(Epm.isDisabled())) {
            epmData = new ConnectionPoolEpm(this);
	}

	// Create mapTable
        mapTable = new Hashtable();


        if (tc.isEventEnabled())
            Tr.event(tc,
                "Creating connection pool: url = " + url + ", size = " + size +
                ", user = " + user + ", passwd specified = " + (password != null));

        // The password is sent only together with a user; a password given without a user is left
        // out of the properties.
        connProps = new Properties();
        if (user != null) {
            connProps.put("user", user);
            if (password != null)
                connProps.put("password", password);
        }

	// driver-specific cursor properties
	connProps.put("CURSORHOLD", "0");

	// These cursor properties go with every connection this pool opens, including those created
	// later when the pool expands.
	connProps.put("SELECT_OPENS_CURSOR", "true");

        try {
            connectionTable = new Hashtable();
            // fill the free list with Connection objects
            for (int i = 0; i < size; ++i) {

                if (tc.isEventEnabled())
                    Tr.event(tc, "Creating connection " + i);

                // Each connection uses the same connProps, and any failure raises an SQLException
                // into the catch below.
                Connection connection =
                    DriverManager.getConnection(url, connProps);

                ConnectionObject connObj =
                    new ConnectionObject(connection, this);

                connObj.InitEpmData(epmData); // wire each connection object with pool EPM obj.
                connections.addToHead(connObj);
            }

            setupAlarm(poolSpec);

            // Keep track of the number of creates already done, for EPM
	    if (epmData != null) {
                epmData.setNumCreates(size);
                epmData.setAvgPoolSize(size);
	    }

            if (size > 0)
            {
                dbCode = getDBCode((ConnectionObject) connections.getHead());
            }
        } catch (SQLException e) {
            Tr.warning(tc, "Failure while creating connection {0}",
                       new Object[] { e });
            closeAll();
            throw e;
        }
    }

    /**
     * Runs on the alarm thread, and any other context is ignored. Each collection method
     * synchronizes on the pool and schedules its own next alarm before returning.
     */
    public void alarm(Object alarmContext) {
        Integer type = (Integer) alarmContext;

        if (alarmContext == ORPHAN_ALARM) {
            orphanCollection();
        } else if (alarmContext == IDLE_ALARM) {
            idleCollection();
        }
    }

    /**
     * Closes and drops every connection on the free queue and marks the pool closed. In-use
     * connections stay where they are and are closed later by ReturnConnectionToFreePool or by
     * shutdown. A failure on one connection is logged and the loop goes on with the next.
     */
    synchronized void closeAll() {
        poolHasBeenClosed = true;
        int size = connections.size();
        if (tc.isEventEnabled())
            Tr.event(tc, "free connections: " + size);
        ConnectionObject connObjNext = null;
        for (ConnectionObject connObj = (ConnectionObject) connections.getHead();
             connObj != null;
             connObj = connObjNext) {
            // next is captured before the remove call, so the walk can continue after this element
            // leaves the queue.
            connObjNext = (ConnectionObject) ((QueueElement)connObj).next;
            try {
                if (JTACompliant)
                {
                    XAConnection xaConn = connObj.getXAConnection();
                    connections.remove(connObj);
                    --totalConnections;
                    xaConn.close();
                }
                else
                {
                    Connection conn = connObj.getConnection();
                    connections.remove(connObj);
                    conn.close();
                    --totalConnections;
                }
            }
            // We'll want to catch and ignore everything!
            catch (Exception e) {
                Tr.event(tc, "connection close failed. ", (Throwable) e);
                // Eat the exception; we're getting rid of everything anyway
            }
        }
    }

    /**
     * A Connection20Ext source carries its ConnectionObject, while an XA-mode source is looked up
     * in mapTable. An unknown source is only logged; otherwise freeConnection decides whether to
     * release the connection or keep it for its transaction.
     */
    public void connectionClosed(ConnectionEvent event) {
        Tr.entry(tc, "connectionClosed eventHandler");

        ConnectionObject connObj = null;

        Object source = event.getSource();
        if (!(source instanceof Connection20Ext)) {
            connObj =
                (ConnectionObject) mapTable.get(source);
            if (connObj == null) {
                Tr.warning(tc, "Connection object not found in table, mapTable.");
            }
        } else {
            connObj = ((Connection20Ext) source).getConnObj();
        }

        if (connObj != null)
            freeConnection(connObj);

        Tr.exit(tc, "connectionClosed eventHandler");
    }

    /**
     * Uses the same lookup as connectionClosed, but marks the connection maybe-stale first, so
     * ReturnConnectionToFreePool destroys it instead of putting it back on the free queue.
     */
    public void connectionErrorOccurred(ConnectionEvent event) {
        Tr.entry(tc, "connectionErrorOccurred eventHandler");

        ConnectionObject connObj = null;

        Object source = event.getSource();
        if (!(source instanceof Connection20Ext)) {
            connObj =
                (ConnectionObject) mapTable.get(source);
            if (connObj == null) {
                Tr.warning(tc, "Connection object not found in table, mapTable.");
            }
        } else {
            connObj = ((Connection20Ext) source).getConnObj();
        }

        if (connObj != null) {
            connObj.setMaybeStale(true);
            freeConnection(connObj);
        }

        Tr.exit(tc, "connectionErrorOccurred eventHandler");
    }

    /**
     * Tests only the free queue, so an in-use connection gives false.
     */
    public synchronized boolean contain(ConnectionObject connection) {
        return (connections.contains(connection));
    }

    /**
     * Writes the pool settings and every free and in-use connection to the trace dump without
     * taking the pool monitor. Any exception is logged and swallowed.
     */
    public void dump() {
        try {
            Tr.dump(tc, "-- ConnectionPool Dump --", dataSourceName);

            if (url != null)
                Tr.dump(tc, "URL: " + url);

            Tr.dump(tc, "user = " + user + ", password specified =" + (password != null));

            Tr.dump(tc, "maximun pool size: " + poolSpec.getMaxConnections());

            Tr.dump(tc, totalConnections + " connections in pool.");

            Tr.dump(tc, nWaiters + " waiters for available connections");

            Enumeration freeEnum = connections.elements();
            Enumeration usedEnum = usedconnections.elements();

            // dump the free connections of the pool
            Tr.dump(tc, connections.size() + " free connections in pool.");
            while (freeEnum.hasMoreElements()) {
                ConnectionObject connObj = (ConnectionObject) freeEnum.nextElement();
                connObj.dump();
            }

            // dump the in-use connections of the pool
            Tr.dump(tc, usedconnections.size() + " in-use connections in pool");
            while (usedEnum.hasMoreElements()) {
                ConnectionObject connObj = (ConnectionObject) usedEnum.nextElement();
                connObj.dump();
            }
        } catch (Exception ex) {
            Tr.event(tc, "dump failed", (Throwable) ex);
        }
    }

    /**
     * Undoes a half-finished transactional handout by dropping the coordinator binding and
     * returning the connection. It is called from the synchronized getConnectionInJTSTran, so the
     * pool monitor is held for the wakeup inside the return.
     */
    private void exceptionHandler(ConnectionObject connObj, Coordinator coord) {
        if (coord != null)
            connectionTable.remove(coord);
        ReturnConnectionToFreePool(connObj);
    }

    /**
     * Releases one use of a connection. With no current coordinator, the coordinator stamped on
     * the connection, if any, is unbound and the connection goes back to the pool. Inside a global
     * transaction, only the call that finds a reference count of 1 delists the XA resource and
     * returns the connection, and earlier calls just decrement. So a connection fetched three
     * times in one transaction is released on the third close.
     */
    public void freeConnection(ConnectionObject connObj) {
        Tr.entry(tc, "freeConnection", connObj);
        Coordinator coord = TranUtil.getCoordinator();
        Status status = null;
        // Delisting reports success unless the transaction is rolled back, marked for rollback or
        // rolling back, in which case the fail flag below is used.
        int flag = 67108864; // XA TMSUCCESS

        Tr.entry(tc, "freeConnection -- connection:", connObj);
        if (coord == null) {
            // 1PC Tran or non-Tran, i.e.
            // Outside of Global Transaction context
            Tr.event(tc, "Outside of JTS tran");
        	
	    // The calling thread has no transaction, but the connection may still be stamped with a
	    // coordinator, and that binding is removed as well.
	    coord = connObj.getCoordinator();

            synchronized (this) {
                if (coord != null)
                        connectionTable.remove(coord);
                ReturnConnectionToFreePool(connObj);
            }
        } else {
            // JTS Transaction is inflight
            status = ((CoordinatorOperations) coord).get_status();
            if (tc.isEventEnabled())
                Tr.event(tc, "Active reference to connection:" +
                  connObj.getReferenceCnt());
            Tr.event(tc, "Transaction status: ", TranUtil.statusToString(status));

            if (connObj.getReferenceCnt() == 1) {
                if (JTACompliant) {
                    if (status.equals(Status.StatusRolledBack) 
                        || status.equals(Status.StatusMarkedRollback) 
                        || status.equals(Status.StatusRollingBack)) {
                        flag = 536870912; // XA TMFAIL
                    }
                    // delist the connection.
                    try {
                        // A failure to get the XA resource is only logged, and the connection is
                        // still returned below.
                        JTSXA.delist(connObj.getXAConnection().getXAResource(),
                                     flag);
                   } catch (SQLException ex) {
                        Tr.warning(tc, "Failed to get an XA resource {0}", ex);
                   }
                }
                
                // The return and the unbind run under the pool monitor because
                // ReturnConnectionToFreePool may call notify, which requires it.
                synchronized (this) {
                    ReturnConnectionToFreePool(connObj);
                    connectionTable.remove(coord);
                }
            } else {
                connObj.decrementReference();
            }
        }
        Tr.exit(tc, "freeConnection -- connection ");
    }

    /**
     * Frees the connection bound to the given coordinator after checking by hash code that it
     * matches the thread's current coordinator. A mismatch or a null coordinator is logged as
     * fatal but the call continues, and a coordinator with no bound connection only logs a
     * warning.
     */
    public void freeConnection(Coordinator coord) {
        Coordinator currCoord = null;
        currCoord = TranUtil.getCoordinator();
        Tr.entry(tc, "freeConnection -- coord:", coord);

        if (coord == null)
          Tr.fatal(tc, "Coordinator is null");

        /* cross-check coordinatorImpl object hashCode */
        if (currCoord != null) {
            if (currCoord.hashCode() != coord.hashCode())
                Tr.fatal(tc, "Coordinator {0} is not related to current coordinator {1}",
                        new Object[] { coord, currCoord });
        } else {
            Tr.warning(tc, "Current coordinator is null");
        }

        ConnectionObject connObj =
            (ConnectionObject) connectionTable.get(coord);

        if (connObj == null) {
            Tr.warning(tc, "Connection object is not in connection table.");
        } else {
             if (JTACompliant) {
                 freeConnection(connObj);
             } else {
                 freeConnection(connObj);
             }
        }

        Tr.exit(tc, "freeConnection -- coord");
    }

    /**
     * Without a current coordinator, takes a free connection, turns autocommit on (except for
     * TxJdbc connections) and stamps no coordinator. Inside a global transaction, it reuses or
     * enlists the connection bound to that coordinator and turns autocommit off so the work joins
     * the transaction.
     */
    public Connection getConnection() throws SQLException {
        // a JTS global transaction is present when there is a current coordinator
        Coordinator coord = TranUtil.getCoordinator();
        XAConnection xaConn = null;
        Connection conn = null;
        ConnectionObject connObj = null;

        Tr.entry(tc, "getConnection");
        Tr.event(tc, "getConnection, coord = ", coord);

        try {
            if (coord == null) {
                connObj = getConnectionInLocalTran();

                // set back to auto-commit mode
                try {
                    if (!TxJdbcCompliant) {
                        Tr.event(tc, "setAutoCommit(true) in Local Tran.");
                        connObj.getConnection().setAutoCommit(true);
                    }
                } catch (SQLException se) {
                    Tr.event(tc, "setAutoCommit failed Ignore ... ", (Throwable) se);
                    // A stale failure here only flags the connection, which is still handed out;
                    // the flag makes ReturnConnectionToFreePool purge the pool when the connection
                    // comes back.
                    if (DBPortability.isStaleConnectionException(se, dbCode)) {
                        connObj.setIsStale(true);
                    }
                } catch (Exception sException) {
                    Tr.event(tc, "setAutoCommit failed. Ignore ... ", (Throwable) sException);
                }
                // Stamping a null coordinator makes later freeing and preemption treat this
                // connection as local.
                connObj.setCoordinator(coord);
                return getConnWrapper(connObj);
            } else {
                connObj = getConnectionInJTSTran(coord);

                try {
                    // Autocommit is switched off only when it is on. A failure is logged, and the
                    // connection is still returned.
                    if (connObj.getConnection().getAutoCommit() == true) {
                        Tr.event(tc, "set 1PC to batch mode");
                        connObj.getConnection().setAutoCommit(false);
                    }
                } catch (SQLException sException) {
                    Tr.event(tc, "setAutoCommit(false) failed", (Throwable) sException);
                }
                return getConnWrapper(connObj);
            }
        } finally {
            Tr.exit(tc, "getConnection");
        }
    }

    /**
     * Local-transaction form, which takes a connection with no coordinator stamped on it.
     */
    protected ConnectionObject getConnectionFromFreePool()
        throws
            SQLException {
        return (getConnectionFromFreePool(null));
    }

    /**
     * Takes a connection from the free queue or opens a new one, waiting at most once for the pool
     * timeout. It calls wait but is not synchronized itself, so callers must hold the pool
     * monitor; both callers shown are synchronized. It throws ConnectionTimeoutException when the
     * wait ends with nothing free and the pool still at its maximum.
     */
    protected ConnectionObject getConnectionFromFreePool(Coordinator coord)
        throws
            SQLException {
        Tr.entry(tc, "getConnectionFromPool", coord);

        long waitStart = 0;

        // check to see if we need to save the time for average connection wait time
        boolean traceAvgWaitTime = (this.epmData != null) && (this.epmData.avgWaitTime != null);

        // avoid starvation -- if there are waiters and that number is as high as
        // number of free connections, let previous waiter take the connection first
        waitStart = yieldToCurrentWaiterIfNec(traceAvgWaitTime);

        // wait for free connections if necessary
        while (isPoolExhausted()) { // i.e., no free and max # used connections taken
            // The wait start is recorded only once, so a yield followed by a wait counts as one
            // wait in the EPM average.
            if (traceAvgWaitTime && waitStart == 0)
                waitStart = System.currentTimeMillis();

            // The loop throws after one unsuccessful wait, so it never waits twice. A wait that
            // ends with a free connection, or with room to grow, leaves the loop.
            waitForFreeConnection();

            // still no free connection and no room for a new one
            if (isPoolExhausted())
                throw new ConnectionTimeoutException(
                    "Connection timeout");
        }

        // if there is a free connection, take it away
        if (connections.size() > 0) {
            // Returned connections are added at the tail, so taking from the tail reuses the most
            // recently returned one and leaves older ones at the head for idle collection.
            ConnectionObject o = (ConnectionObject) connections.removeTail();
            // mark the connection in-use
            o.stampConnectionInUse(coord);
            Tr.event(tc, "Connection removed from freelist", o);

            // If this handout took the last free connection at the maximum, the time is recorded
            // so the next return can report how long the pool stayed maxed out.
            if (isPoolExhausted()) {
                if (this.epmData != null) {
                    timePoolExhausted = System.currentTimeMillis();
                    poolExhausted = true;
                }
            }

            // add to the used list
            Tr.event(tc, "Connection added to used list", o);
            usedconnections.addToHead(o);

            // Percent used is integer arithmetic over totalConnections, guarded against zero; for
            // example, 3 in use of 4 total gives 75.
            if (this.epmData != null) {
                // Determine average wait time (Epm) for a connection
                if (waitStart != 0) {
                    epmData.setAvgWaitTime(waitStart);
		}

                // Determine current percent being used (Epm)
                if (totalConnections != 0)
                    epmData.setPercentUsed((usedconnections.size() * 100) / totalConnections);
            }

            if (JTACompliant) {
           	// get xa-connection, connection
           	Tr.event(tc, "put connection to mapTable");
                // This mapping lets connection events from this XAConnection find its
                // ConnectionObject, and ReturnConnectionToFreePool removes it.
                mapTable.put(o.getXAConnection(), o);
            }

	    Tr.exit(tc, "getConnectionFromPool");
	    return o;
        }

	// there are no free connections, make a new one if
	// we can since total connections is less than max
        Tr.event(tc, "expand connection pool");
        // Reached only when the free queue is empty but totalConnections is below the maximum, so
        // the pool grows by one connection.
        try {
            ConnectionObject connObj=null;

            XAConnection xaConnection = null;
            Connection connection = null;

            if (JTACompliant) {
               	if (this.user == null)
                    xaConnection = xaDs.getXAConnection();
           	else
                    xaConnection = xaDs.getXAConnection(user, password);

               	xaConnection.addConnectionEventListener(this);

               	connObj = new ConnectionObject(xaConnection, xaDs, this);
               	// A new XA connection gets both the event listener and the mapTable entry that the
               	// free-queue path relies on.
               	mapTable.put(xaConnection, connObj);
             } else {
               	connection = DriverManager.getConnection(url, connProps);
               	connObj = new ConnectionObject(connection, this);
            }
            // The new connection goes straight onto the in-use queue and never passes through the
            // free queue.
            usedconnections.addToHead(connObj);

            // The count rises only after the connection exists. A failure to open leaves it
            // unchanged, and the SQLException propagates.
            ++totalConnections;

            // Keep track of the number of creates already done, for EPM
            if (epmData != null)
               	epmData.incNumCreates();

           connObj.InitEpmData(epmData); // wire each connection object with pool EPM obj.

            connObj.stampConnectionInUse(coord);

            if (tc.isEventEnabled())
                Tr.event(tc, "total connections:" + totalConnections);

            // Determine the average number of connections in pool (Epm)
            if (epmData != null)
                epmData.setAvgPoolSize(totalConnections);

            // Determine average wait time (Epm) for a connection
            if (epmData != null) {
                if (waitStart != 0) {
                    epmData.setAvgWaitTime(waitStart);
		}

                if (totalConnections != 0) {
                    epmData.setPercentUsed((usedconnections.size() * 100) / totalConnections);
		}
            }

            return connObj;
        } catch (SQLException e) {
            Tr.warning(tc, "Failure while creating new Connection {0}",
                       new Object[] { e });
            throw e;
        }
    }

    /**
     * Returns the connection already bound to a coordinator and raises its reference count, or
     * binds a new one. For a new binding it takes a connection from the free pool, records the
     * binding, enlists the connection, sets its isolation level and registers a ConnectionSync
     * with the transaction. Any failure after the binding is undone through exceptionHandler
     * before the exception is thrown, so the coordinator ends without a connection.
     */
    protected synchronized ConnectionObject getConnectionInJTSTran(Coordinator coord)
        throws SQLException {
        ConnectionSync connSync = null;
        ConnectionObject connObj = null;

        connObj = (ConnectionObject) connectionTable.get(coord);

        if (connObj != null) {
            connObj.incrementReference();
            return (connObj);
        }

        // need a new connection from free pool,
        // 1 enlist connection with transaction
        // 2 register sync obj with Tx

        connObj = getConnectionFromFreePool(coord);

        // A fresh connection starts at one reference, matching the single freeConnection call that
        // releases it.
        connObj.incrementReference(); // keep the reference count up after it's put back

        connObj.setCoordinator(coord);

        // add coord to table
        connectionTable.put(coord, connObj);

        if (JTACompliant) {
            // enlist the xa-resource connection
            XAResource xaRes = connObj.getXAConnection().getXAResource();

            // XA enlistment passes the resource, the data source, the resource manager id and the
            // credentials, and a false result aborts the handout.
            if (!JTSXA.enlist(xaRes,
                              this.xaDs,
                              Rmid.getRmid(xaRes),
                              this.user,
                              this.password)) {
                Tr.uncondEvent(tc, "Method enlist on JTSXA failed");
                exceptionHandler(connObj, coord);
                throw new SQLException("enlist in transaction fails");
            }
        } else if (TxJdbcCompliant) {
            // enlist the connection
            int rmid =
                ((TxJdbcOdbcConnection) connObj.getConnection()).getRmid();
            // TxJdbc connections enlist by their own resource manager id instead of through an XA
            // resource.
            boolean ret = com.ibm.ejs.jts.jtsxa.JTSXA.enlist(rmid);

            if (!ret) {
                Tr.uncondEvent(tc, "Method enlist on JTSXA failed");
                exceptionHandler(connObj, coord);
                throw new SQLException("enlist in transaction fails");
            }
        }

        if (!TxJdbcCompliant) {
            // set transaction isolation level on physical
            // connection to that of synchronization set
            // by container

            // get transaction isolation level in sync driver
            SyncDriver sd = null;
            try {
                sd = sdFactory.create();
            } catch (SyncDriverCreationFailure sdFailure) {
                Tr.event(tc, "Failed to create sync driver", (Throwable) sdFailure);
            }
            // REPEATABLE_READ applies when no sync driver can be created to read the container's
            // level.
            int isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
            if (sd != null)
                isolationLevel = TransactionControlImpl.getIsolationLevel(sd);

            // set the isolation level
            try {
                DBPortability.setTransactionIsolation(connObj.getConnection(), isolationLevel);
            } catch (SQLException se) {
                Tr.event(tc, "setTransactionIsolation failed", (Throwable) se);
                // A stale failure flags the connection before StaleConnectionException is thrown,
                // so the return path purges the free list and marks the in-use connections.
                if (DBPortability.isStaleConnectionException(se, dbCode)) {
                    connObj.setIsStale(true);
                    exceptionHandler(connObj, coord);
                    throw new StaleConnectionException(se);
                }
                exceptionHandler(connObj, coord);
                throw se;
            }
        }

        // register this connection
        connSync = new ConnectionSync(this, connObj);

        Tr.event(tc, "Register connection synchronization object to JTS");
        try {
            // A second sync driver is created here. If creating it or registering fails, the
            // binding is undone and the caller gets an SQLException.
            sdFactory.create().addParticipant(connSync);
        } catch (Exception ex) {
            Tr.event(tc, "failed to register connection with tx",
                    (Throwable) ex);
            exceptionHandler(connObj, coord);
            throw new SQLException("failed to register with tx");
        }
        return (connObj);
    }

    /**
     * Being synchronized, this gives getConnectionFromFreePool the pool monitor that its wait and
     * notify calls need.
     */
    protected synchronized ConnectionObject getConnectionInLocalTran() throws SQLException {
        return getConnectionFromFreePool(null);
    }

    /**
     * XA-mode wrappers report events through the XAConnection listener registered at creation.
     * Driver-mode wrappers need this pool added as a listener so that their close and error events
     * reach connectionClosed and connectionErrorOccurred.
     */
    private java.sql.Connection getConnWrapper(ConnectionObject connObj) {
        if (JTACompliant) {
            return new ConnectionImpl(connObj, this.sdFactory);
        }
        Connection20Ext conn20ext =
            new Connection20Ext(connObj, this.sdFactory);
        conn20ext.addConnectionEventListener(this); // add connection event listener
        return conn20ext;
    }

    public int getDBCode() {
        return dbCode;
    }

    /**
     * Stores the result in dbCode as well as returning it. On failure the previous value, -1 from
     * construction, is kept.
     */
    private int getDBCode(ConnectionObject connObj) {
        Connection conn = null;

        try {
            conn = connObj.getConnection();
            DatabaseMetaData dbMetaData = conn.getMetaData();
            dbCode = DBPortability.getDBCode(dbMetaData);
        } catch (SQLException sException) {
            Tr.event(tc, "meta retrieval failed.", (Throwable) sException);
        }
        return dbCode;
    }

    /**
     * Returns the text after the dot of the first '.jdbc', so 'pool.jdbc:odbc:db' gives
     * 'jdbc:odbc:db'. Without '.jdbc' the index is -1 and the whole name is returned.
     */
    protected String getDbUrl(String qualifiedName) throws SQLException {
        int idx = qualifiedName.indexOf(".jdbc");
        return qualifiedName.substring(idx + 1);
    }

    /**
     * Retrieve the data source name from a fully-qualified JNDI name
     *
     * @param qualifiedName  -- The fully-qualified JNDI name
     * @return name class name of the corresponding data source
     *                definition to use when creating a connection
     */
    protected String getDSName(String qualifiedName) throws SQLException {
        // Takes the text before the first '.jdbc', so 'pool.jdbc:odbc:db' gives 'pool'. Without
        // '.jdbc', substring(0, -1) throws StringIndexOutOfBoundsException.
        int idx = qualifiedName.indexOf(".jdbc");
        return qualifiedName.substring(0, idx);
    }

    public String getPassword() {
        return password;
    }

    public String getQualifiedName() {
        return this.qualifiedName;
    }

    public String getUser() {
        return user;
    }

    /**
     * Closes free connections not used since the previous idle alarm while keeping the minimum.
     * With 5 free and a minimum of 2, at most 3 are closed, starting at the head of the free
     * queue. Connections that were used only have their last-used stamp reset, so they become
     * candidates on the next pass. The idle alarm is then rearmed with the current PoolSpec.
     */
    synchronized void idleCollection() {
        ConnectionObject connObjNext = null;
        int availFreeConnections = connections.size();
        int connection_no =
            availFreeConnections - poolSpec.getMinConnections();

        Tr.entry(tc, "idleCollection");
        if (poolSpec.idleTimeoutEnabled() && connection_no > 0) {
            //
            // picks connections from free book
            //
            for (ConnectionObject connObj = (ConnectionObject) connections.getHead();
                  connObj != null && connection_no > 0; connObj = connObjNext) {
                connObjNext = (ConnectionObject) ((QueueElement)connObj).next;
                //
                // check to see if the connection is used during last
                // alarm period. If so, do nothing, but reset the timestamp.
                // If not, then close the connection.
                //
                if (connObj.getLastUsedTimeStamp() == 0) {
                    // The callback runs before the close. A close failure is logged, and the
                    // connection is still dropped from the queue and from the count.
                    connObj.beforeCloseCallback();
                    try {
                       if (JTACompliant) {
                            XAConnection xaConnection = connObj.getXAConnection();
                            xaConnection.close();
                        } else {
                            Connection connection = connObj.getConnection();
                            connection.close();
                        }
                    } catch (SQLException e) {
                        Tr.warning(tc, "Failed to close a connection: {0}", new Object[] { e });
                    }
                    Tr.event(tc, "idle connection closed", connObj);
                    connections.remove(connObj);
                    --totalConnections;
                    --connection_no;
                    if (epmData != null)
                        epmData.setAvgPoolSize(totalConnections);
                } else {
                    // In alarm period, connection is taken at least once, reset the flag
                    Tr.event(tc, "reset the inactivity flag for free connection.");
                    connObj.resetLastUsedTimeStamp();
                }
            }
        }
        // setupIdleAlarm
        setupIdleAlarm(poolSpec);
        if (tc.isEventEnabled())
            Tr.event(tc, "free connections:" + connections.size());
        Tr.exit(tc, "idleCollection");
    }

    public boolean isIDBCompliant() {
        return IDBCompliant;
    }

    public boolean isJTACompliant() {
        return JTACompliant;
    }

    /**
     * Exhausted means nothing is free and there is no room to grow. With a maximum of 10, 0 free
     * and 10 total gives true, while 0 free and 9 total lets the pool open another connection.
     */
    private boolean isPoolExhausted() {
        return (connections.size() == 0 && totalConnections >= poolSpec.getMaxConnections());
    }

    public boolean isTxJdbcCompliant() {
        return TxJdbcCompliant;
    }

    /**
     * XA pools report false without looking at the URL, which is null in that mode.
     */
    public boolean isTxJdbcOdbcConnection() {
        if (isJTACompliant())
            return false;
        return ProtocolUtil.isTxJdbcOdbcConnection(url);
    }

    /**
     * Walks the in-use queue and preempts each connection whose last-used stamp is zero, meaning
     * it has not been used since the previous orphan alarm; the others get their stamp reset. Each
     * connection is locked inside the pool lock while it is examined. The next element is read
     * first because preemption removes the current one from the queue, and the orphan alarm is
     * rearmed afterwards.
     */
    synchronized void orphanCollection() {
        Tr.entry(tc, "orphanCollection");

        ConnectionObject connObj = null;
        ConnectionObject connObjNext = null;

        if (poolSpec.orphanTimeoutEnabled()) {
            connObj = (ConnectionObject) usedconnections.getHead();
            //
            // check to see if the connection is used during last
            // alarm period. If so, do nothing, but reset the timestamp.
            // If not, then preempt the connection.
            //
            while (connObj != null) {
                synchronized (connObj) {
                    connObjNext = (ConnectionObject) ((QueueElement)connObj).next;

                    if (connObj.getLastUsedTimeStamp() == 0) {
                        Tr.event(tc, "preempt the inUse connection. ");
                        preemptConnection(connObj);
                    } else {
                        Tr.event(tc, "reset inactivity flag for inUse connection. ");
                        connObj.resetLastUsedTimeStamp();
                    }
                    connObj = connObjNext;
                }
            }
        }

        setupOrphanAlarm(poolSpec);
        Tr.exit(tc, "orphanCollection");
    }

    /**
     * Counts the preemption for EPM, then picks the path by the coordinator stamped on the
     * connection. No coordinator means a local transaction to roll back; otherwise it is a global
     * transaction to mark rollback-only.
     */
    private void preemptConnection(ConnectionObject connObj) {
        Coordinator coord = connObj.getCoordinator();

        if (epmData != null)
           epmData.incNumPreempted();

        if (coord == null) {
            Tr.event(tc, "preempt the connection in local transaction");
            preemptLocalConnection(connObj);
        } else {
            preemptGlobalConnection(connObj, coord);
        }
    }

    /**
     * Unbinds the coordinator first, so no later getConnection in that transaction reuses this
     * connection. If the status is committed, rolled back, no transaction, prepared, marked for
     * rollback, committing or rolling back, the connection is returned directly. Otherwise the
     * transaction is first marked rollback-only, so it cannot commit work done on a connection
     * taken away from it.
     */
    private void preemptGlobalConnection(ConnectionObject connObj,
                                         Coordinator coord) {
        Tr.entry(tc, "preemptGlobalConnection");
        connectionTable.remove(coord);
        Status status = ((CoordinatorOperations) coord).get_status();

        Tr.event(tc, "Preempt connection w/ transaction status:",
            TranUtil.statusToString(status));

        // check to see what the status of the transaction is
        if (status.equals(Status.StatusCommitted)
          || status.equals(Status.StatusRolledBack)
          || status.equals(Status.StatusNoTransaction)
          || status.equals(Status.StatusPrepared)
          || status.equals(Status.StatusMarkedRollback)
          || status.equals(Status.StatusCommitting)
          || status.equals(Status.StatusRollingBack)) {
          ReturnConnectionToFreePool(connObj);
        } else {
            // set the rollback-only on the transaction,
            // then put the connection back to free pool.
            Tr.event(tc, "Mark transaction as rollback only before preempt connection");
            try {
                ((CoordinatorOperations) coord).rollback_only();
            } catch (Inactive end) {
                Tr.warning(tc, "The transaction is inactive {0}",
                    new Object[] { end });
            }

            ReturnConnectionToFreePool(connObj);
        }
        Tr.exit(tc, "preemptGlobalConnection");
    }

    /**
     * Rolls back any uncommitted local work before returning the connection. A rollback failure is
     * logged, and the connection is still returned.
     */
    private void preemptLocalConnection(ConnectionObject connObj) {
        Tr.entry(tc, "preemptLocalConnection");
        Connection connection = null;

        try {
            connection = connObj.getConnection();
        } catch (SQLException ex) {
            Tr.fatal(tc, "Failed to get a connection: {0}",
                        new Object[] { ex });
        }
        try {
            // Roll back the connection to void the transaction on the connection.
            connection.rollback();
        } catch (SQLException ex) {
            Tr.event(tc, "1PC rollback failed", (Throwable) ex);
        }
        ReturnConnectionToFreePool(connObj);
        Tr.exit(tc, "preemptLocalConnection");
    }

    /**
     * The head is read again after each removal because RemoveFreeConnectionFromPool takes it off
     * the queue.
     */
    synchronized void removeAllFromFreeList() {
        ConnectionObject victimObj = null;
        Tr.entry(tc, "removeAllFromFreeList");
        int size = connections.size();

        if (tc.isEventEnabled())
            Tr.event(tc,
                "free connections before removal: " + size);
        if (size != 0) {
            victimObj = (ConnectionObject) connections.getHead();

            while (victimObj != null) {
                Tr.event(tc, "# free connections: " + connections.size());
                RemoveFreeConnectionFromPool(victimObj);
                victimObj = (ConnectionObject) connections.getHead();
            }
        }
        Tr.exit(tc, "removeAllFromFreeList");
    }

    /**
     * Destroys an in-use connection. A connection that is not marked in use is logged as fatal,
     * and the call continues anyway.
     */
    private void RemoveBusyConnectionFromPool(ConnectionObject connObj) {
        if (!connObj.isInUse()) {
            Tr.fatal(tc, "Connection is freed");
        }
        Coordinator coord = connObj.getCoordinator();

        // The branch follows the coordinator stamped on the connection, not the calling thread's
        // current coordinator.
        if (coord == null) {
            removeConnectionInLocalTran(connObj);
        } else {
            removeConnectionInGlobalTran(connObj);
        }
    }

    /**
     * Destroys a connection whether it is free or in use. The EPM destroy count is raised in both
     * cases, before the connection is examined.
     */
    protected void RemoveConnectionFromPool(ConnectionObject connObj) {

        if (this.epmData != null)
           this.epmData.incNumDestroys();

        // if connection is not used, remove it from freelist
        // otherwise, it is in used either by a local or
        // non-local transaction.
        //
        if (!connObj.isInUse()) {
            RemoveFreeConnectionFromPool(connObj);
        } else {
            RemoveBusyConnectionFromPool(connObj);
        }
    }

    /**
     * Marks the connection's transaction rollback-only, closes the connection, and drops it from
     * the in-use queue and the count. The binding in connectionTable is not touched here.
     */
    private void removeConnectionInGlobalTran(ConnectionObject connObj) {
        Coordinator coord = connObj.getCoordinator();
        Status status = ((CoordinatorOperations)coord).get_status();
        Tr.entry(tc, "removeConnectionInGlobalTran");

        if (coord ==null)
            Tr.fatal(tc, "connection object is in local transaction context");

        if (tc.isEventEnabled()) {
                Tr.event(tc, "removeConnection w/ transaction status:" +
                    TranUtil.statusToString(status));
        }

        // Rollback-only is set before the close, so the transaction cannot commit after losing
        // this resource. An inactive transaction is only logged.
        try {
            ((CoordinatorOperations) coord).rollback_only();
        } catch (Inactive iTE) {
            Tr.warning(tc, "Transaction inactive {0}",
                       new Object[] { iTE });
        }

        try {
            connObj.beforeCloseCallback();
            if (JTACompliant) {
                XAConnection xaConn = connObj.getXAConnection();
                xaConn.close();
            } else {
                Connection conn = connObj.getConnection();
                conn.close();
            }
        } catch (SQLException ex) {
            Tr.warning(tc, "connection close failure {0}",
                    new Object[] { ex });
        }

        usedconnections.remove(connObj);
        --totalConnections;

        if (epmData != null) {
            epmData.setAvgPoolSize(totalConnections);
            if (totalConnections != 0)
                epmData.setPercentUsed((usedconnections.size() * 100) / totalConnections);
	}
        Tr.exit(tc, "removeConnectionInGlobalTran");
    }

    /**
     * Rolls back uncommitted local work, then closes the XAConnection in XA mode or the JDBC
     * connection otherwise. It removes the object from the in-use queue and the count, logging
     * each failure and still running the next step.
     */
    private void removeConnectionInLocalTran(ConnectionObject connObj) {
        Tr.entry(tc, "removeConnectionInLocalTran");

        Connection conn = null;

        try {
            conn = connObj.getConnection();
        } catch (SQLException e) {
            Tr.fatal(tc,
                    "Failed to get a connection {0}", new Object[] { e });
        }

	try {
            conn.rollback();
        } catch (SQLException ex) {
            Tr.warning(tc,
                    "Local roll back failure {0}", new Object[] { ex });
        }

        try {
            connObj.beforeCloseCallback();
            if (JTACompliant) {
                XAConnection xaConn = connObj.getXAConnection();
                xaConn.close();
            } else {
                conn.close();
            }
        } catch (Exception ex) {
            Tr.warning(tc, "Failed to close a connection {0}",
               new Object[] { ex });
        }

        usedconnections.remove(connObj);
        --totalConnections;

        if (epmData != null) {
            epmData.setAvgPoolSize(totalConnections);
            if (totalConnections != 0)
                epmData.setPercentUsed((usedconnections.size() * 100) / totalConnections);
	}
        Tr.exit(tc, "removeConnectionInLocalTran");
    }

    /**
     * Closes a free connection, and only if it is still on the free queue removes it and lowers
     * the count, so a connection already taken off the queue is not subtracted twice.
     */
    private void RemoveFreeConnectionFromPool(ConnectionObject connObj) {
        Tr.entry(tc, "RemoveFreeConnectionFromPool");
        if (connObj.isInUse()) {
            Tr.fatal(tc, "connection is in use");
        }

        try {
            connObj.beforeCloseCallback();
            if (JTACompliant) {
                XAConnection xaConn = connObj.getXAConnection();
                xaConn.close();
            } else {
                Connection conn = connObj.getConnection();
                conn.close();
            }
        } catch (SQLException ex) {
            Tr.warning(tc, "connection close failure {0}",
                    new Object[] { ex });
        }
        if (connections.contains(connObj)) {
            connections.remove(connObj);
            --totalConnections;

            if (epmData != null)
                epmData.setAvgPoolSize(totalConnections);
        } else {
            Tr.event(tc, "connObj is not in the pool. ");
        }
        Tr.exit(tc, "RemoveFreeConnectionFromPool");
    }

    // close connection that is not on any transaction context
    private void removeFromInUseList(ConnectionObject connObj) {
        // Destroys a stale or suspect in-use connection: callback, close, then removal from the
        // in-use queue. The count drops only if the connection was on that queue. A waiter is then
        // woken because the lower count leaves room to open a new connection.
        try {
            Tr.entry(tc, "removeFromInUseList");
            // connObj is not in freeList, remove it from used list
            connObj.beforeCloseCallback();
	    // In XA mode the XAConnection is closed, otherwise the physical Connection.
	    Connection conn = connObj.getConnection();
	    if (conn != null) {
                // This connection is either stale or soon to be stale,
                // regardless, it needs to be destroyed.
                try {
		    if (JTACompliant)
			connObj.getXAConnection().close();
		    else
			conn.close();
		} catch (SQLException sq) {
		    Tr.event(tc, "Exception closing connection", (Throwable) sq);
		}
	    }
            if (usedconnections.contains(connObj)) {
                usedconnections.remove(connObj);

                --totalConnections;

                wakeupAnyWaiterForFreeConnection();
            } else {
            Tr.event(tc, "connObj is not in used connection list. ");
        }
        } catch (SQLException ex) {
            Tr.event(tc, "connObj getConnection error ...",
               (Throwable) ex);
        }

        Tr.exit(tc, "removeFromInUseList");
    }

    /**
     * A maybe-stale connection is destroyed alone. A stale one is destroyed, every free connection
     * is closed, and every in-use connection is marked maybe-stale so each is destroyed when it
     * comes back. Otherwise the reference count is cleared, leftover transactional work is rolled
     * back and the XA mapping removed. The connection is then put at the tail of the free queue,
     * or closed if the pool was closed. Callers must hold the pool monitor, since the final wakeup
     * may call notify.
     */
    protected void ReturnConnectionToFreePool(ConnectionObject connObj) {
        Tr.entry(tc, "ReturnConnectionToFreePool");

        // Must check to see if the connection is stale
        if(connObj.maybeStale()) {
            Tr.debug(tc, "Connection maybe stale");
            Tr.debug(tc, "Do not return to free pool" );
            removeFromInUseList(connObj);
            return;
        }

        if(connObj.isStale()) {
            Tr.debug(tc, " Stale connection. Remove from used list, empty freelist, mark inuse connections");
            removeFromInUseList(connObj);
            removeAllFromFreeList();
            setAllInUseList();
            return;
        }

        connObj.resetReferenceCnt(); // set ref count to zero, it may not be 0.

        // A connection left with autocommit off is rolled back so the next user does not inherit
        // an open transaction. Every failure here is swallowed, and the connection is still
        // pooled.
        if (connObj.isTranActive()) {
            // connection is in invalid state (autoCommit == false),
            // try to roll back all the changes.
            try {
                if (!connObj.getConnection().getAutoCommit()) {
                    Tr.event(tc, "connObj wrong state ... ");
                    try {
                        connObj.getConnection().rollback();
                    } catch (Exception ex) {
                        // Only protect the connObj from stale connection
                        // Did not expect Exception, eat it and contiune
                    }
                }
            } catch (Exception ex) {
                Tr.event(tc, "connObj getConnection error ...", (Throwable) ex);
            }
            connObj.resetTranActive();
        }

        if (JTACompliant) {
            Tr.event(tc, "remove the mapping in mapTable");

            Object o = mapTable.remove(connObj.getXAConnection());
            if ( o == null)
                Tr.warning(tc, "no mapping found in mapTable");
        }

        // After closeAll the connection is closed and dropped from the in-use queue instead of
        // being put back on the free queue.
        if (poolHasBeenClosed) {
            try {
                if (!JTACompliant) {
                  Connection conn = connObj.getConnection();
                  conn.close();
               } else {
                   XAConnection xaConn = connObj.getXAConnection();
                   xaConn.close();
               }
            } catch (SQLException ex) {
                Tr.event(tc, "Failed to close the connection. ", (Throwable) ex);
            }
            usedconnections.remove(connObj);

            if (totalConnections != 0 && epmData != null)
               epmData.setPercentUsed((usedconnections.size() * 100) / totalConnections);

        } else {
            usedconnections.remove(connObj);
            connections.addToTail(connObj);

            connObj.stampConnectionFree();

            if (epmData != null && totalConnections != 0) {
                epmData.setPercentUsed((usedconnections.size() * 100) / totalConnections);
            }

            // Determine days/hours/mins/secs that the pool was maxed out
            if (poolExhausted) {
                if (epmData != null) {
                    epmData.setTimeMaxedOut(timePoolExhausted);
                    poolExhausted = false;
                }
            }
        }

        // Each return wakes at most one waiter, which then checks isPoolExhausted again before
        // taking a connection.
        wakeupAnyWaiterForFreeConnection();

        if (tc.isEventEnabled())
            Tr.event(tc, "free pool size:" + connections.size());
        Tr.exit(tc, "ReturnConnectionToFreePool");
    }

    // [ place a mark at each ConnectionObject in used list ]
    synchronized void setAllInUseList() {
        // Marking instead of closing leaves active users undisturbed; ReturnConnectionToFreePool
        // destroys each marked connection when it is freed. Each element is locked while it is
        // marked, and its successor is read inside that lock.
        Tr.entry(tc, "setAllInUseList");
        ConnectionObject victimObject = null;

        int size = usedconnections.size();

        if (size != 0) {
            victimObject = (ConnectionObject) usedconnections.getHead();

            while (victimObject != null) {
                synchronized (victimObject) {
                    victimObject.setMaybeStale(true);
                    victimObject = (ConnectionObject) ((QueueElement)victimObject).next;
                }
            }
        }
        Tr.exit(tc, " setAllInUseList");
    }

    /**
     * Arms both alarms. Each setup does nothing when its timeout is disabled.
     */
    private void setupAlarm(PoolSpec poolSpec) {
        setupIdleAlarm(poolSpec);
        setupOrphanAlarm(poolSpec);
    }

    /**
     * The idle timeout is scaled by 1000, as the wait timeout is. The pool itself is the listener,
     * and IDLE_ALARM is the context that alarm() checks.
     */
    private void setupIdleAlarm(PoolSpec poolSpec) {
        Tr.entry(tc, "setupIdleAlarm");
        if (poolSpec.idleTimeoutEnabled()) {
            AlarmManager.create(poolSpec.getIdleTimeout() * 1000, this,
                                IDLE_ALARM);
        }
        Tr.exit(tc, "setupIdleAlarm");
    }

    /**
     * Scales the orphan timeout the same way, with ORPHAN_ALARM as the context that sends the
     * callback to orphanCollection.
     */
    private void setupOrphanAlarm(PoolSpec poolSpec) {
        // create an orphan alarm entry
        Tr.entry(tc, "setupOrphanAlarm");
        if (poolSpec.orphanTimeoutEnabled()) {
            AlarmManager.create(poolSpec.getOrphanTimeout() * 1000, this,
                                ORPHAN_ALARM);
        }
        Tr.exit(tc, "setupOrphanAlarm");
    }

    /**
     * Closes the free connections and marks the pool closed, then destroys each in-use connection
     * through RemoveConnectionFromPool, which rolls back local work or marks global transactions
     * rollback-only. Finally it sets the EPM level to 0.
     */
    public synchronized void shutdown() {
        ConnectionObject connObj = null;

        Tr.entry(tc, "shutdown");

        Tr.event(tc, "close all free connections.");
        closeAll();

        Tr.event(tc, "close all inused connections. ");

        // This local Enumeration named connections hides the free-queue field within the method.
        Enumeration connections = usedconnections.elements();
        while (connections.hasMoreElements()) {
            connObj = (ConnectionObject) connections.nextElement();
            RemoveConnectionFromPool(connObj);
        }

        Tr.event(tc, "cleanup EPM primitives. ");
        if (epmData != null)
            epmData.setEpmLevel(0);

        Tr.exit(tc, "shutdown");
    }

    /**
     * Recomputes the total from the two queues instead of reading the totalConnections field kept
     * by the add and remove paths.
     */
    public synchronized int totalConnections() {
        return (connections.size() + usedconnections.size());
    }

    /**
     * Later waits, expansions, exhaustion checks and collections read the new spec. Existing
     * connections are not opened or closed to match new limits, and alarm intervals change when
     * each alarm is next armed.
     */
    public synchronized void updatePoolSpec(PoolSpec poolSpec) {
        Tr.entry(tc, "updatePoolSpec");
        // Use new pool spec from now on
        this.poolSpec = poolSpec;
        Tr.exit(tc, "updatePoolSpec");
    }

    /**
     * Blocks for at most the pool timeout, given in seconds and converted to milliseconds; a
     * timeout of 0 makes wait block until notified. It must be called with the pool monitor held.
     * An interrupt ends the wait early and is swallowed, and the caller then checks the pool state
     * again.
     */
    private void waitForFreeConnection() {
        nWaiters++;

        // Determine the average number of waiters (Epm)
        if (epmData != null)
            epmData.setAvgNumWaiters(nWaiters);

        if (tc.isEventEnabled())
            Tr.event(tc, "Waiting for a free connection: URL = " +
                (url == null ? this.dataSourceName : url) + ", user = " + user + ", nWaiters = "
                + nWaiters);

        try {
            wait(poolSpec.getTimeout() * 1000);
        } catch (InterruptedException e) {
        }

        nWaiters--;

        // Determine the average number of waiters (Epm)
        if (epmData != null)
            epmData.setAvgNumWaiters(nWaiters);

        if (tc.isEventEnabled())
            Tr.event(tc, "Wakeup from wait for free connection: URL = " +
                (url == null ? this.dataSourceName : url) + ", user = " + user + ", nWaiters = "
                + nWaiters);
    }

    /**
     * notify wakes a single waiter, matching one returned or removed connection. It needs the pool
     * monitor, so every path into this method must hold it.
     */
    private void wakeupAnyWaiterForFreeConnection() {
        if (nWaiters > 0) {
            if (tc.isEventEnabled())
                Tr.event(tc, "Waking up a waiter for free connection: URL = " +
                (url == null ? this.dataSourceName : url) + ", user = " + user + ", nWaiters = "
                + nWaiters);

            notify();
        }
    }

    /**
     * Makes a new request wait once when the waiting threads are at least as many as the free
     * connections. For example, 2 waiters and 1 free means this thread waits, while 1 waiter and 3
     * free lets it proceed. Returns the wait start when EPM wait tracking is on, otherwise 0, so
     * the caller can time the whole wait.
     */
    private long yieldToCurrentWaiterIfNec(boolean traceAvgWaitTime) {
        long waitStart = 0;

        // avoid starvation -- if there are waiters and that number is as high as
        // number of free connections, let previous waiter take the connection first
        if (nWaiters > 0 && nWaiters >= connections.size() /* free connections count */ ) {
            try {
                nWaiters++;

                if (traceAvgWaitTime)
                    waitStart = System.currentTimeMillis();

                if (tc.isEventEnabled())
                    Tr.event(tc, "yield to previous waiters. Waiter #:" + nWaiters);

                wait(poolSpec.getTimeout() * 1000);
            } catch (InterruptedException iE) {
            }
            // The count drops whether the wait timed out, was notified or was interrupted.
            nWaiters--;
        }
        return waitStart;
    }
}
