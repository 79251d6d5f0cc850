package com.ibm.ejs.dbm.jdbcext;

import com.ibm.db2.jdbc.app.jta.javax.transaction.xa.XAResource;
import com.ibm.db2.jdbc.app.stdext.javax.sql.ConnectionEvent;
import com.ibm.db2.jdbc.app.stdext.javax.sql.ConnectionEventListener;
import com.ibm.db2.jdbc.app.stdext.javax.sql.PooledConnection;
import com.ibm.db2.jdbc.app.stdext.javax.sql.XAConnection;
import com.ibm.db2.jdbc.app.stdext.javax.sql.XADataSource;
import com.ibm.db2.jdbc.app.stdext.udb.DB2XADataSource;
import com.ibm.ejs.container.tran.TransactionControlImpl;
import com.ibm.ejs.dbm.DBPortability;
import com.ibm.ejs.dbm.sql.Connection20Ext;
import com.ibm.ejs.dbm.sql.ConnectionImpl;
import com.ibm.ejs.dbm.util.Queue;
import com.ibm.ejs.jts.jta.JTSXA;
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
 * An implementation of pooling for either XA connections or non-XA
 * connections (JDBC connections). Connections obtained via getConnection()
 * are wrapped; when they are closed or their global transaction completes,
 * they are returned to the free pool for reuse. Idle and orphaned
 * connections are collected by alarms.
 */
public class ConnectionPool implements AlarmListener, ConnectionEventListener

{
    private static final TraceComponent tc = Tr.register(ConnectionPool.class);



    // maps coordinators to the connection objects used in their transaction
    protected Hashtable connectionTable;
    protected PoolSpec poolSpec;
    // free connections
    protected Queue connections = new Queue();
    protected Queue usedconnections = new Queue();
    protected Hashtable mapTable;
    protected boolean poolHasBeenClosed = false;
    protected String user;
    protected String url;
    protected String password;
    protected String qualifiedName;
    protected String dataSourceName;

    protected SyncDriverFactory sdFactory;

    /**
     * Properties passed to the driver when creating non-XA connections
     */
    protected Properties connProps;
    /**
     * A maintained counter of created connections that have not been removed. Exhaustion and the
     * percentage figures are based on it.
     */
    protected int totalConnections;
    protected long timePoolExhausted;
    protected boolean poolExhausted;
    protected ConnectionPoolEpm epmData;
    protected int epmLevel = 3; // starting EPM standard level

    boolean JTACompliant = true; //by default
    boolean TxJdbcCompliant = false; //by default
    boolean IDBCompliant = false; //by default

    private DB2XADataSource xaDs;
    private int minFreeConnection = 1;
    private int dbCode = -1;
    /**
     * The number of threads waiting for a free connection. It is read and changed only under the
     * pool lock.
     */
    int nWaiters;

    /**
     * Alarm keys are compared by identity in alarm, so they must stay distinct objects rather than
     * cached values such as Integer.valueOf.
     */
    private static final Integer ORPHAN_ALARM = new Integer(1);
    private static final Integer IDLE_ALARM = new Integer(2);

    /**
     * Names of the isolation levels, indexed by level
     */
    private final static String[] ISOLATION_STR = { "TRANSACTION_NONE", "TRANSACTION_READ_UNCOMMITTED", "TRANSACTION_READ_COMMITTED", "-- ILLEGAL ISOLATION LEVEL --", "TRANSACTION_REPEATABLE_READ", "-- ILLEGAL ISOLATION LEVEL --", "-- ILLEGAL ISOLATION LEVEL --", "-- ILLEGAL ISOLATION LEVEL --", "TRANSACTION_SERIALIZABLE" };

    /**
     * ConnectionPool no-op constructor. This is needed for subclassers
     */
    public ConnectionPool()
    {}

    public ConnectionPool(String qualifiedName, String user,
                          String password, PoolSpec poolSpec, SyncDriverFactory sdFactory) throws SQLException
    {

        // Marks this pool as non-XA; the XA constructor keeps the default true. This flag selects
        // the XA or the plain JDBC path throughout the class.
        JTACompliant = false;
        this.qualifiedName = qualifiedName;
        this.user = user;
        this.url = getDbUrl(qualifiedName);
        this.password = password;
        this.dataSourceName = getDSName(qualifiedName);
        this.sdFactory = sdFactory;

        this.poolSpec = poolSpec;

        // The clamp writes into the PoolSpec passed in, so the caller's spec changes too. For
        // example, min 15 with max 10 leaves min at 10.
        if (poolSpec.getMinConnections() > poolSpec.getMaxConnections()) {
            // minConnections cannot be greater than maxConnections
            poolSpec.setMinConnections(poolSpec.getMaxConnections());
        }

        int minConnections = poolSpec.getMinConnections();

        // totalConnections is set to the minimum before the connections exist. If creation fails,
        // closeAll closes the ones already made and the exception is rethrown.
        totalConnections = minConnections;
        poolExhausted = false;
        TxJdbcCompliant = ProtocolUtil.isTxJdbcOdbcConnection(url);
        IDBCompliant = ProtocolUtil.isIDBConnection(url);

        if (!Epm.isDisabled()) {
            this.epmData = new ConnectionPoolEpm(this);
        }

        mapTable = new Hashtable();

        if (tc.isEventEnabled())
            Tr.event(tc, "Creating connection pool: url = " + url + ", size = " + minConnections + ", user = " + user + ", passwd specified = " + (password != null));

        connProps = new Properties();

        // A non-null user needs a non-null password, because Properties is a Hashtable and rejects
        // null values.
        if (user != null) {
            connProps.put("user", user);
            connProps.put("password", password);
        }

        connProps.put("CURSORHOLD", "0");
        connProps.put("SELECT_OPENS_CURSOR", "true");

        try {
            connectionTable = new Hashtable();
            //
            // Pre-allocate minimum connections
            //
            Connection connection;
            ConnectionObject connObj;
            for (int i = 0; i < minConnections; i++) {
                if (tc.isEventEnabled())
                    Tr.event(tc, "Creating connection " + i);

                connection = DriverManager.getConnection(url, connProps);
                connObj = new ConnectionObject(connection, this);
                connObj.InitEpmData(this.epmData);
                connections.addToHead(connObj);
            }
            setupAlarm(poolSpec);
            if (epmData != null) {
                this.epmData.setNumCreates(minConnections);
                this.epmData.setAvgPoolSize(minConnections);
            }

            // dbCode comes from the first pre-allocated connection. With a minimum of 0 it stays
            // -1, and stale checks use that value.
            if (minConnections > 0)
                dbCode = getDBCode((ConnectionObject) connections.getHead());
        } catch (SQLException e) {
            Tr.warning(tc, "Failure while creating connection {0}", new Object[] { e });
            closeAll();
            throw e;
        }
    }

    public ConnectionPool(String qualifiedName, String user,
                          String password, PoolSpec poolSpec, XADataSource xaDataSource, SyncDriverFactory sdf) throws SQLException
    {
        // url is never set here and stays null for XA pools. TxJdbcCompliant and IDBCompliant
        // therefore keep their false defaults, and trace messages fall back to dataSourceName.
        this.qualifiedName = qualifiedName;

        this.poolSpec = poolSpec;

        if (poolSpec.getMinConnections() > poolSpec.getMaxConnections()) {
            // minConnections cannot be greater than maxConnections
            poolSpec.setMinConnections(poolSpec.getMaxConnections());
        }

        int minConnections = poolSpec.getMinConnections();

        totalConnections = minConnections;
        poolExhausted = false;

        this.mapTable = new Hashtable();
        this.user = user;
        this.password = password;

        // The data source must be a DB2XADataSource; any other XADataSource makes this cast throw
        // ClassCastException.
        this.xaDs = (DB2XADataSource) xaDataSource;
        this.dataSourceName = getDSName(qualifiedName);

        this.sdFactory = sdf;

        if (!Epm.isDisabled())
            this.epmData = new ConnectionPoolEpm(this);

        if (tc.isEventEnabled())
            Tr.event(tc, "Creating connection pool: dataSource = " + dataSourceName + ", size = " + minConnections + ", user = " + user + ", passwd specified = " + (password != null));

        try {

            connectionTable = new Hashtable();

            //
            // Pre-allocate minimum connections
            //
            XAConnection xaConnection;
            ConnectionObject connObj;
            for (int i = 0; i < minConnections; i++) {
                if (tc.isEventEnabled())
                    Tr.event(tc, "Creating connection " + i);

                if (user == null) {
                    xaConnection = xaDs.getXAConnection();
                } else {
                    xaConnection = xaDs.getXAConnection(user, password);
                }

                ((PooledConnection) xaConnection).addConnectionEventListener(this);

                // Each XAConnection reports close and error events to this pool. Pre-allocated
                // connections enter mapTable only when they are first handed out.
                connObj = new ConnectionObject(xaConnection, this.xaDs, this);
                connObj.InitEpmData(this.epmData);
                connections.addToHead(connObj);
            }
            setupAlarm(poolSpec);
            if (epmData != null) {
                this.epmData.setNumCreates(minConnections);
                this.epmData.setAvgPoolSize(minConnections);
            }

            if (minConnections > 0)
                dbCode = getDBCode((ConnectionObject) connections.getHead());
        } catch (SQLException e) {
            Tr.warning(tc, "Failure while creating XAConnection {0}", new Object[] { e });
            closeAll();
            throw e;
        }
    }

    public int getDBCode()
    {
        return dbCode;
    }

    private int getDBCode(ConnectionObject connObj)
    {
        DatabaseMetaData dbmsMeta = null;

        // If the metadata cannot be read, the previous dbCode is kept and returned.
        try {
            dbmsMeta = connObj.getConnection().getMetaData();
            dbCode = DBPortability.getDBCode(dbmsMeta);
        } catch (SQLException sqle) {
            Tr.event(tc, "meta retrieval failed.", sqle);
        }

        return this.dbCode;
    }

    private void setupAlarm(PoolSpec pSpec)
    {
        setupIdleAlarm(pSpec);
        setupOrphanAlarm(pSpec);
    }

    private void setupIdleAlarm(PoolSpec pSpec)
    {
        Tr.entry(tc, "setupIdleAlarm");
        if (pSpec.idleTimeoutEnabled()) {
            // Seconds are converted to milliseconds, e.g. 1800 gives 1,800,000.
            AlarmManager.create(pSpec.getIdleTimeout() * 1000, // in milli-seconds
                                this,
                                IDLE_ALARM);
        }
        Tr.exit(tc, "setupIdleAlarm");
    }

    private void setupOrphanAlarm(PoolSpec pSpec)
    {
        Tr.entry(tc, "setupOrphanAlarm");
        if (pSpec.orphanTimeoutEnabled()) {
            AlarmManager.create(pSpec.getOrphanTimeout() * 1000, // in milli-seconds
                                this,
                                ORPHAN_ALARM);
        }
        Tr.exit(tc, "setupOrphanAlarm");
    }

    synchronized void idleCollection()
    {
        ConnectionObject connObj = null;
        PooledConnection pc;
        Connection connection;
        // One free connection (minFreeConnection) is always kept. For example, with 4 free, at
        // most 3 can be closed in one pass.
        int freeConnections = connections.size() - minFreeConnection;

        Tr.entry(tc, "idleCollection");

        // take out all the connections which are not used
        // from freelist if there exists too many

        if (poolSpec.idleTimeoutEnabled()) {
            if (freeConnections > 0) {
                // walk through all entries in connections
                connObj = (ConnectionObject) (connections.getHead());
                while (connObj != null && freeConnections > 0) {
                    // The successor is read before this node may be removed from the queue.
                    ConnectionObject nextCO = (ConnectionObject) connObj.next;
                    // A zero timestamp counts as idle, and such a connection is closed. Any other
                    // connection only has its timestamp reset and stays open in this pass.
                    if (connObj.getLastUsedTimeStamp() == 0) {
                        // check to see if we need to free up free connections
                        try {

                            // call the before close callback
                            connObj.beforeCloseCallback();

                            if (JTACompliant) {
                                pc = connObj.getXAConnection();
                                pc.close();
                            } else {
                                connection = connObj.getConnection();
                                connection.close();
                            }
                        } catch (SQLException sqle) {
                            Tr.warning(tc, "Failed to close a connection: {0}",
                                       new Object[] { sqle });
                        }

                        Tr.event(tc, "idle connection closed",
                                 connObj);

                        //remove the connection from freelist
                        connections.remove(connObj);
                        // Both counters drop together, so the pass stops once only
                        // minFreeConnection free connections remain.
                        totalConnections--;
                        freeConnections--;
                    } else {
                        Tr.event(tc, "reset the inactivity flag for free connection.");
                        connObj.resetLastUsedTimeStamp();
                    }
                    connObj = nextCO;
                }
            }
        }
        // Alarms fire once, and each pass arms the next one using the current poolSpec. If the
        // idle timeout is disabled at this point, no further idle alarm is set, and updatePoolSpec
        // does not arm one again.
        setupIdleAlarm(poolSpec);

        if (tc.isEventEnabled())
            Tr.event(tc, "free connections:" + connections.size());

        Tr.exit(tc, "idleCollection");
    }

    synchronized void orphanCollection()
    {
        ConnectionObject connObj = null;

        Tr.entry(tc, "orphanCollection");

        ConnectionObject nextCO = null;

        if (poolSpec.orphanTimeoutEnabled()) {
            // Walks the in-use connections. One with a zero timestamp is preempted and returned to
            // the free pool; any other only has its timestamp reset. Each connection is locked
            // while it is examined.
            connObj = (ConnectionObject) (usedconnections.getHead());
            while (connObj != null) {
                synchronized (connObj) {
                    // The successor is read first because preemption moves the connection off the
                    // used list.
                    nextCO = (ConnectionObject) connObj.next;
                    if (connObj.getLastUsedTimeStamp() == 0) {
                        Tr.event(tc, "preempt the inUse connection. ");
                        preemptConnection(connObj);
                    } else {
                        Tr.event(tc, "reset inactivity flag for inUse connection. ");
                        connObj.resetLastUsedTimeStamp();
                    }
                    connObj = nextCO;
                }
            }
        }
        // Arms the next orphan alarm under the current poolSpec; a disabled orphan timeout ends
        // the cycle.
        setupOrphanAlarm(poolSpec);

        Tr.exit(tc, "orphanCollection");
    }

    /**
     *  Preempt the connection, in its local or global transaction.
     *
     *  @param connObj the connection object to be preempted
     */
    private void preemptConnection(ConnectionObject connObj)
    {
        Coordinator coord = connObj.getCoordinator();

        if (epmData != null) {
            epmData.incNumPreempted();
        }

        if (coord == null) {
            Tr.event(tc, "preempt the connection in local transaction");
            preemptLocalConnection(connObj);
        } else
            preemptGlobalConnection(connObj, coord);
    }

    private void preemptLocalConnection(ConnectionObject connObj)
    {
        Tr.entry(tc, "preemptLocalConnection");
        Connection connection = null;
        try {
            connection = connObj.getConnection();
        } catch (SQLException sqle) {
            Tr.fatal(tc, "Failed to get a connection: {0}",
                     new Object[] { sqle });
        }

        try {
            connection.rollback();
        } catch (SQLException sqle) {
            Tr.event(tc, "1PC rollback failed", sqle);
        }

        ReturnConnectionToFreePool(connObj);
        Tr.exit(tc, "preemptLocalConnection");
    }

    private void preemptGlobalConnection(ConnectionObject connObj,
                                         Coordinator coord)
    {
        Tr.entry(tc, "preemptGlobalConnection");
        //
        // get transaction status and determine what to do
        //
        Status status = coord.get_status();
        Tr.event(tc, "Preempt connection w/ transaction status:",
                 TranUtil.statusToString(status));
        //
        // If the transaction is still running, mark it rollback only;
        // in any case return the connection to the free pool
        //
        if (!status.equals(Status.StatusCommitted) &&
            !status.equals(Status.StatusRolledBack) &&
            !status.equals(Status.StatusNoTransaction) &&
            !status.equals(Status.StatusPrepared) &&
            !status.equals(Status.StatusMarkedRollback) &&
            !status.equals(Status.StatusCommitting) &&
            !status.equals(Status.StatusRollingBack)) {

            // Only a transaction in none of the listed states, such as an active one, is marked
            // rollback-only. Finished, prepared, already marked or completing transactions are
            // left as they are. In every case the connection goes back to the free pool.
            Tr.event(tc, "Mark transaction as rollback only before preempt connection");
            try {
                // Inactive means the transaction can no longer be marked; the connection is
                // returned anyway.
                coord.rollback_only();
            } catch (Inactive exc) {
                Tr.warning(tc, "The transaction is inactive {0}",
                           new Object[] { exc });
            }
            ReturnConnectionToFreePool(connObj);
        } else
            ReturnConnectionToFreePool(connObj);

        Tr.exit(tc, "preemptGlobalConnection");
    }

    public synchronized void updatePoolSpec(PoolSpec poolSpec)
    {
        Tr.entry(tc, "updatePoolSpec");

        // The new spec applies from the next check and alarm on. The min/max clamp of the
        // constructors is not applied here.
        this.poolSpec = poolSpec;

        Tr.exit(tc, "updatePoolSpec");
    }

    //
    // check runtime JTA compliant attribute
    //
    public boolean isJTACompliant()
    {
        return this.JTACompliant;
    }

    //
    // check runtime Tx-JDBC compliant attribute
    //
    public boolean isTxJdbcCompliant()
    {
        return this.TxJdbcCompliant;
    }

    //
    // check runtime IDB compliant attribute
    //
    public boolean isIDBCompliant()
    {
        return this.IDBCompliant;
    }

    //
    // check runtime transactional JDBC compliant attribute
    //
    public boolean isTxJdbcOdbcConnection()
    {
        // XA pools never report Tx-JDBC; their url is null in any case.
        if (isJTACompliant()) {
            return false;
        }
        else {
            return ProtocolUtil.isTxJdbcOdbcConnection(this.url);
        }
    }

    /**
     *  Called to close all the free connections in the connection pool
     *  and mark the pool as closed.
     */
    synchronized void closeAll()
    {
        poolHasBeenClosed = true;

        int free = connections.size();

        if (tc.isEventEnabled())
            Tr.event(tc, "free connections: " + free);

        // Only free connections are closed here; in-use ones stay counted until they are returned.
        ConnectionObject connObj = (ConnectionObject) (connections.getHead());
        while (connObj != null) {
            try {
                if (JTACompliant) {
                    PooledConnection pc;
                    pc = connObj.getXAConnection();
                    connections.remove(connObj);
                    totalConnections--;
                    pc.close();
                } else {
                    // non-XA connections
                    Connection connection = connObj.getConnection();
                    connections.remove(connObj);
                    connection.close();
                    totalConnections--;
                }
            } catch (Exception e) {
                Tr.event(tc, "connection close failed. ", e);
            }

            connObj = (ConnectionObject) connObj.next;
        }
    }

    /**
     *  Closes all free connections and removes all connections in use
     *  from the pool.
     */
    public synchronized void shutdown()
    {
        ConnectionObject cObj = null;

        Tr.entry(tc, "shutdown");

        // close all connections in free Pool
        Tr.event(tc, "close all free connections.");
        // closeAll sets poolHasBeenClosed first, so in-use connections returned from now on are
        // closed rather than pooled.
        closeAll();

        // remove all the connections currently in use.
        Tr.event(tc, "close all inused connections. ");
        for (Enumeration e = usedconnections.elements();
                        e.hasMoreElements();)
        {
            cObj = ((ConnectionObject) e.nextElement());
            // Each in-use connection is closed and dropped. Whether it is handled as local or
            // global depends on the calling thread's coordinator, not on the connection's.
            RemoveConnectionFromPool(cObj);
        }

        Tr.event(tc, "cleanup EPM primitives. ");
        // Set the EPM level to 0
        if (this.epmData != null)
            this.epmData.setEpmLevel(0);
        Tr.exit(tc, "shutdown");
    }

    // utility method to check whether a connection is in the free connection list
    // using connection object.
    synchronized public boolean contain(ConnectionObject connObj) {
        return this.connections.contains(connObj);
    }

    ////////////////////////////////////
    // GENERAL UTILITY FUNCTIONS
    ////////////////////////////////////

    /**
     *  This method determines the total connections created for this
     *  pool.
     *
     */
    synchronized public int totalConnections()
    {
        // Counts the list sizes, unlike the totalConnections field, which
        // getConnectionFromFreePool checks against the maximum.
        return connections.size() + usedconnections.size();
    }

    /**
     *  Free connection which is associated with a global transaction
     *
     * @param coord coordinator which the connection is associated with.
     */
    public void freeConnection(Coordinator coord)
    {
        Coordinator txCoord = TranUtil.getCoordinator();
        ConnectionObject connObj = null;

        Tr.entry(tc, "freeConnection -- coord:", coord);

        if (coord == null)
            Tr.fatal(tc, "Coordinator is null");

        if (txCoord != null) {
            //
            // Ensure coordinator is related to current connection
            //
            if (txCoord.hashCode() != coord.hashCode()) {
                Tr.fatal(tc, "Coordinator {0} is not related to " + "current coordinator {1}",
                         new Object[] { coord, txCoord });
            }
        } else
            Tr.warning(tc, "Current coordinator is null");

        //
        // look up the connection object associated with the coordinator
        //
        connObj = (ConnectionObject) connectionTable.get(coord);

        if (connObj == null) {
            Tr.warning(tc, "Connection object is not in connection table.");
        } else {
            if (JTACompliant)
                freeConnection(connObj);
            else
                freeConnection(connObj);
        }
        Tr.exit(tc, "freeConnection -- coord");
    }

    /**
     *  Free a connection, inside or outside of a global transaction
     *
     * @param connObj the connection object to be freed.
     */
    public void freeConnection(ConnectionObject connObj)
    {
        CoordinatorOperations coordOps = (CoordinatorOperations) TranUtil.getCoordinator();
        Status status = null;
        int flag = 0x04000000; // XA TMSUCCESS
        Tr.entry(tc, "freeConnection", connObj);
        Tr.entry(tc, "freeConnection -- connection:", connObj);

        // Without a current coordinator, the connection is released at once, with no delist and no
        // reference counting. The table entry of the connection's own coordinator is dropped.
        if (coordOps == null) {
            //
            // Callback is outside the global tran scope
            //
            // Neither jts xa resource nor reference count is involved
            //
            Tr.event(tc, "Outside of JTS tran");

            Coordinator coord = connObj.getCoordinator();
            synchronized (this) {
                if (coord != null)
                    connectionTable.remove(coord);

                ReturnConnectionToFreePool(connObj);
            }
        }
        // within JTS global tran
        else {
            status = coordOps.get_status();

            //
            // Must be global transaction
            //
            if (tc.isEventEnabled())
                Tr.event(tc, "Active reference to connection:"
                               + connObj.getReferenceCnt());
            Tr.event(tc, "Transaction status: ",
                     TranUtil.statusToString(status));

            //
            // Only the last reference leaving a transaction scope
            // puts the connection back in the freelist.
            //
            if (connObj.getReferenceCnt() == 1) {
                //
                // Delist with TMFAIL if the transaction is rolling back,
                // otherwise with TMSUCCESS
                if (JTACompliant) {
                    // Delisting runs outside the pool lock; only the free-list and table updates
                    // below take the lock.
                    if ((status.equals(Status.StatusRolledBack) || (status.equals(Status.StatusMarkedRollback)) || (status.equals(Status.StatusRollingBack))))
                        flag = 0x20000000; // XA TMFAIL
                    try {
                        JTSXA.delist(connObj.getXAConnection().getXAResource(), flag);
                    } catch (SQLException sqle) {
                        Tr.warning(tc, "Failed to get an XA resource {0}", sqle);
                    }
                }
                // Only the last reference (count 1) releases the connection. The table entry keyed
                // by the current coordinator goes with it, so a later getConnection in this
                // transaction takes a fresh connection. Earlier releases only decrement the count.
                synchronized (this) {
                    // set the connection free
                    ReturnConnectionToFreePool(connObj);
                    // remove from the lookup table
                    connectionTable.remove(coordOps);
                }
            } else
                connObj.decrementReference();
        }
        Tr.exit(tc, "freeConnection -- connection ");
    }

    /**
     *  Obtain a connection
     *
     *  @return Connection A connection
     *
     *  @exception SQLException If there's an error getting a connection
     */

    public Connection getConnection() throws SQLException
    {
        ConnectionObject cObj = null;

        Coordinator coord = TranUtil.getCoordinator();

        Tr.entry(tc, "getConnection");
        Tr.event(tc, "getConnection, coord = ", coord);

        try {
            if (coord == null) {
                //
                // Outside of global tx
                //
                cObj = getConnectionInLocalTran();

                try {
                    if (!TxJdbcCompliant) {
                        Tr.event(tc, "setAutoCommit(true) in Local Tran.");
                        // Local use runs in auto-commit mode, except on Tx-JDBC connections.
                        cObj.getConnection().setAutoCommit(true);
                    }
                } catch (SQLException sqle) {
                    Tr.event(tc, "setAutoCommit failed Ignore ... ", sqle);
                    //need to lazy check staleness
                    if (DBPortability.isStaleConnectionException(sqle, dbCode)) {
                        cObj.setIsStale(true);
                    }
                } catch (Exception e) {
                    Tr.event(tc, "setAutoCommit failed. Ignore ... ", e);
                }

                cObj.setCoordinator(coord);
                return getConnWrapper(cObj);
            } else {
                //
                // Global tran
                //
                cObj = this.getConnectionInJTSTran(coord);

                try {
                    // Inside a global transaction, work must not commit on its own, so auto-commit
                    // is switched off. A failure is only traced.
                    if (cObj.getConnection().getAutoCommit()) {
                        Tr.event(tc, "set 1PC to batch mode");
                        cObj.getConnection().setAutoCommit(false);
                    }
                } catch (SQLException sqle) {
                    Tr.event(tc, "setAutoCommit(false) failed", sqle);
                }

                return getConnWrapper(cObj);
            }
        } finally {
            Tr.exit(tc, "getConnection");
        }
    }

    private Connection getConnWrapper(ConnectionObject cObj) {
        Connection conn;
        // For non-XA pools, the wrapper reports close and error events with itself as the source.
        // XA pools get their events from the XAConnection, through the listener added when it was
        // created, and look it up in mapTable.
        if (JTACompliant) {
            conn = new ConnectionImpl(cObj, sdFactory);
        } else {
            conn = new Connection20Ext(cObj, sdFactory);
            ((Connection20Ext) conn).addConnectionEventListener(this);
        }
        return conn;
    }

    /**
     *  Get a connection within a local (non-global) transaction
     *
     *  @return Connection The backend database connection
     *
     *  @exception SQLException On errors from the database
     */
    protected synchronized ConnectionObject
    getConnectionInLocalTran() throws SQLException
    {
        return getConnectionFromFreePool(null);
    }

    /**
     * Get a connection within a global transaction.
     *
     *  @return Connection The backend database connection
     *
     *  @exception SQLException On errors from the database. If a stale
     *                          connection error occurs, a StaleConnectionException
     *                          is thrown.
     */
    protected synchronized ConnectionObject
    getConnectionInJTSTran(Coordinator coord) throws SQLException
    {
        ConnectionObject connObj = null;
        XAResource xaRes = null;

        // Within one global transaction, every getConnection returns the same physical connection
        // and counts one more reference. freeConnection releases the connection when the count is
        // back at 1.
        connObj = (ConnectionObject) connectionTable.get(coord);
        if (connObj != null) {

            //
            // Within same transaction
            //
            // Increment reference count or increment usage count
            //
            connObj.incrementReference();
            return connObj;
        } else {
            // This is the first use in this transaction. The table entry is made before enlisting,
            // so exceptionHandler can undo it after any later failure.
            connObj = getConnectionFromFreePool(coord);
            connObj.incrementReference();
            connObj.setCoordinator(coord);
            //
            // Add coordinator and connection to the lookup table
            //
            connectionTable.put(coord, connObj);
            //
            // Register JTS resource only during the first getConnection call
            //
            if (JTACompliant) {
                xaRes = connObj.getXAConnection().getXAResource();

                // Enlistment happens only on the first getConnection of the transaction. A failed
                // enlist returns the connection to the free pool before throwing.
                if (!JTSXA.enlist(xaRes, this.xaDs,
                                  Rmid.getRmid(xaRes), user, password)) {

                    Tr.uncondEvent(tc, "Method enlist on JTSXA failed");
                    exceptionHandler(connObj, coord);
                    throw new SQLException("enlist in transaction fails");

                }
            } else if (TxJdbcCompliant) {
                com.ibm.ejs.jts.txjdbc.odbc.TxJdbcOdbcConnection txOdbcCn =
                                (com.ibm.ejs.jts.txjdbc.odbc.TxJdbcOdbcConnection) connObj.getConnection();

                if (!com.ibm.ejs.jts.jtsxa.JTSXA.enlist(txOdbcCn.getRmid())) {
                    Tr.uncondEvent(tc, "Method enlist on JTSXA failed");
                    exceptionHandler(connObj, coord);
                    throw new SQLException("enlist in transaction fails");
                }
            }

            //
            // Set correct isolation level for the new global transaction
            //
            if (!TxJdbcCompliant) {
                SyncDriver sdDriver = null;

                try {
                    sdDriver = sdFactory.create();
                } catch (SyncDriverCreationFailure sced) {
                    Tr.event(tc, "Failed to create sync driver", sced);
                }

                // Default isolation level
                int level = Connection.TRANSACTION_REPEATABLE_READ;

                // Repeatable read stays in force when no sync driver could be created.
                if (sdDriver != null) {
                    level = TransactionControlImpl.getIsolationLevel(sdDriver);
                }

                try {
                    DBPortability.setTransactionIsolation(connObj.getConnection(), level);
                } catch (SQLException sqle) {
                    Tr.event(tc, "setTransactionIsolation failed", sqle);

                    // Marking the connection stale before exceptionHandler makes
                    // ReturnConnectionToFreePool discard it and refresh the whole pool. The caller
                    // then receives a StaleConnectionException.
                    if (DBPortability.isStaleConnectionException(sqle, dbCode)) {
                        connObj.setIsStale(true);
                        exceptionHandler(connObj, coord);
                        throw new StaleConnectionException(sqle);
                    } else {
                        exceptionHandler(connObj, coord);
                        throw sqle;
                    }
                }
            }

            //
            // Register transaction synchronization object
            //
            ConnectionSync localResource = new ConnectionSync(this, connObj);

            Tr.event(tc, "Register connection synchronization object to JTS");
            try {

                // A failed registration removes the table entry and returns the connection before
                // throwing.
                sdFactory.create().addParticipant(localResource);
            } catch (Exception e) {
                Tr.event(tc, "failed to register connection with tx", e);

                exceptionHandler(connObj, coord);
                throw new SQLException("failed to register with tx");
            }
        }

        return connObj;
    }

    /*
     * Undo the association with the coordinator and return the
     * connection to the free pool after a failure.
     */
    private void exceptionHandler(ConnectionObject connObj,
                                  Coordinator coord)
    {
        // Undoes the table entry made in getConnectionInJTSTran. Callers hold the pool lock.
        if (coord != null)
            connectionTable.remove(coord);

        ReturnConnectionToFreePool(connObj);
    }

    //
    //   *********WARNING********
    //
    // synchronized keyword should NOT be added for the following methods
    //
    public void connectionClosed(ConnectionEvent event)
    {
        // Events whose source is a Connection20Ext carry their ConnectionObject directly; other
        // sources are looked up in mapTable. These handlers take the pool lock only inside the
        // synchronized blocks of freeConnection.
        Tr.entry(tc, "connectionClosed eventHandler");
        ConnectionObject connObj = null;
        Object pc = event.getSource();
        if (pc instanceof Connection20Ext) {
            connObj = ((Connection20Ext) pc).getConnObj();
        } else {
            connObj = (ConnectionObject) mapTable.get(pc);

            if (connObj == null)
                Tr.warning(tc, "Connection object not found in table, mapTable.");
        }

        freeConnection(connObj);
        Tr.exit(tc, "connectionClosed eventHandler");
    }

    //
    //   *********WARNING********
    //
    // synchronized keyword should NOT be added for the following methods
    //
    public void connectionErrorOccurred(ConnectionEvent event)
    {
        Tr.entry(tc, "connectionErrorOccurred eventHandler");
        ConnectionObject connObj = null;

        Object obj = event.getSource();
        if (obj instanceof Connection20Ext) {
            connObj = ((Connection20Ext) obj).getConnObj();
        } else {

            connObj = (ConnectionObject) mapTable.get(obj);

            if (connObj == null)
                Tr.warning(tc, "Connection object not found in table, mapTable.");
        }
        freeConnection(connObj);
        Tr.exit(tc, "connectionErrorOccurred eventHandler");
    }

    /**
     *  Get a connection from the pool.
     *
     *  This function does the following:
     *  <ul>
     *  <li>  <b>If the pool is empty</b>
     *  <ul>
     *  <li>  Create a new connection
     *  <li>  Increment totalConnections
     *  </ul>
     *  <li>  <b>If connections exist in the free pool</b>
     *  <ul>
     *  <li>  Remove a connection
     *  <li>  Add it to the used connections list
     * </ul>
     *  </ul>
     *  <p>
     *
     *  @return Connection          an available connection
     *
     *  @exception SQLException     if database errors occur.  If unable to connect to the database,
     *                              an exception is thrown.
     *
     *@see ConnectionObject
     */
    protected ConnectionObject getConnectionFromFreePool()
                    throws SQLException
    {
        return getConnectionFromFreePool(null);
    }

    private long yieldToCurrentWaiterIfNec(boolean timed)
    {
        long startTime = 0;
        // A caller that arrives while at least as many threads are already waiting as there are
        // free connections waits its turn once, so connections being freed go to the earlier
        // waiters. Example: 2 waiters and 2 free connections make the caller wait, while 2 waiters
        // and 3 free connections let it proceed. Calling wait needs this pool's monitor, so
        // callers must hold the pool lock.
        if (nWaiters > 0 && nWaiters >= connections.size()) {
            try {
                nWaiters++;
                if (timed) {
                    startTime = System.currentTimeMillis();
                }
                if (tc.isEventEnabled())
                    Tr.event(tc, "yield to previous waiters. Waiter #:" + nWaiters);
                // Waits at most the pool timeout, converted from seconds to milliseconds. A
                // timeout of 0 makes Object.wait block until a notify arrives.
                wait(poolSpec.getTimeout() * 1000);
            } catch (InterruptedException ie) {
            } finally {
                nWaiters--;
            }
        }
        return startTime;
    }

    private boolean isPoolExhausted()
    {
        // Example: max 10 with 10 counted and 0 free is exhausted; 9 counted and 0 free is not, so
        // a new connection is created.
        if (this.connections.size() == 0 &&
            totalConnections >= poolSpec.getMaxConnections())
            return true;

        return false;
    }

    protected ConnectionObject getConnectionFromFreePool(Coordinator coord) throws SQLException
    {
        ConnectionObject connObj = null;
        Connection conn = null;
        XAConnection xaConnection = null;
        boolean timed = epmData != null && epmData.avgWaitTime != null;
        long startTime = 0;

        Tr.entry(tc, "getConnectionFromPool", coord);

        startTime = yieldToCurrentWaiterIfNec(timed);

        // The pool is exhausted when the free list is empty and the counted total has reached the
        // maximum, e.g. max 10 with 10 counted and none free. Any wakeup that still finds the free
        // list empty ends the request with ConnectionTimeoutException, whether the wakeup came
        // from the timeout or from a notify.
        while (isPoolExhausted()) {
            // The start time is taken only once, so the recorded wait covers the yield and every
            // round of waiting.
            if (timed && startTime == 0)
                startTime = System.currentTimeMillis();
            waitForFreeConnection();
            if (connections.size() == 0)
                throw new ConnectionTimeoutException("Connection timeout");
        }

        if (connections.size() > 0) {
            // take the connection out of the free entry list
            connObj = (ConnectionObject) connections.removeTail();
            connObj.stampConnectionInUse(coord);

            Tr.event(tc, "Connection removed from freelist", connObj);

            // Taking the last free connection at the maximum starts the exhausted period.
            // ReturnConnectionToFreePool ends it and reports this start time.
            if (isPoolExhausted() && this.epmData != null) {
                this.timePoolExhausted = System.currentTimeMillis();
                poolExhausted = true;
            }

            // put the connection into the inuse entry list
            Tr.event(tc, "Connection added to used list", connObj);
            usedconnections.addToHead(connObj);

            if (epmData != null) {
                if (startTime != 0) {
                    epmData.setAvgWaitTime(startTime);
                }
                if (totalConnections != 0)
                    epmData.setPercentUsed((usedconnections.size() * 100)
                                           / totalConnections);
            }

            if (JTACompliant) {
                Tr.event(tc, "put connection to mapTable");
                // On an XA pool, connection events carry the XAConnection as their source. This
                // entry lets connectionClosed and connectionErrorOccurred find the
                // ConnectionObject. ReturnConnectionToFreePool removes the entry again.
                mapTable.put(connObj.getXAConnection(),
                             connObj);
            }

            Tr.exit(tc, "getConnectionFromPool");
            return connObj;
        } else {
            // allocate a new connection
            Tr.event(tc, "expand connection pool");
            // This branch is reached only when the free list is empty and the total is still below
            // the maximum. The new connection skips the free list and goes straight to the used
            // list. The counter is raised only after the driver returns a connection, so a failed
            // creation leaves the count unchanged.
            try {
                if (JTACompliant) {
                    if (user == null) {
                        xaConnection = xaDs.getXAConnection();
                    } else {
                        xaConnection = xaDs.getXAConnection(user,
                                                            password);
                    }
                    ((PooledConnection) xaConnection).addConnectionEventListener(this);
                    connObj = new ConnectionObject(xaConnection, this.xaDs, this);

                    mapTable.put(xaConnection, connObj);
                } else {
                    conn = DriverManager.getConnection(url, connProps);
                    connObj = new ConnectionObject(conn, this);
                }
                // the new connection goes straight into the used list
                usedconnections.addToHead(connObj);
                totalConnections++;
                if (epmData != null)
                    epmData.incNumCreates();

                connObj.InitEpmData(this.epmData);
                connObj.stampConnectionInUse(coord);

                if (tc.isEventEnabled())
                    Tr.event(tc, "total connections:" + totalConnections);

                if (epmData != null)
                    epmData.setAvgPoolSize(totalConnections);

                if (epmData != null) {
                    if (startTime != 0) {
                        epmData.setAvgWaitTime(startTime);
                    }
                    if (totalConnections != 0)
                        epmData.setPercentUsed((usedconnections.size() * 100) / totalConnections);
                }

                return connObj;
            } catch (SQLException sqle) {
                Tr.warning(tc, "Failure while creating new Connection {0}",
                           new Object[] { sqle });
                throw sqle;
            }
        }
    }

    /**
     * This method waits for either a timeout or notify from some thread
     * freeing a connection
     */
    private void waitForFreeConnection()
    {

        // The waiter count is raised before waiting and lowered afterwards. Waiting releases the
        // pool lock, so connections can be returned meanwhile. An interrupt ends the wait early
        // and is not rethrown.
        nWaiters++;

        if (epmData != null) {
            epmData.setAvgNumWaiters(nWaiters);
        }

        if (tc.isEventEnabled())
            Tr.event(tc, "Waiting for a free connection: URL = " +
                               (url != null ? url : dataSourceName) +
                               ", user = " + user + ", nWaiters = " +
                               nWaiters);

        // Wait here for a free connection.

        try {
            // A timeout of 0 waits until notified.
            wait(poolSpec.getTimeout() * 1000);

        } catch (InterruptedException ie) {}

        nWaiters--;

        if (epmData != null) {
            epmData.setAvgNumWaiters(nWaiters);
        }

        if (tc.isEventEnabled())
            Tr.event(tc, "Wakeup from wait for free connection: URL = "
                               + (url != null ? url : dataSourceName) +
                               ", user = " + user + ", nWaiters = " +
                               nWaiters);
    }

    /**
     *  Remove connection from pool
     *  @param connObj ConnectionObject
     */
    protected void RemoveConnectionFromPool(ConnectionObject connObj)
    {
        if (epmData != null)
            epmData.incNumDestroys();

        if (connObj.isInUse())
            RemoveBusyConnectionFromPool(connObj);
        else
            RemoveFreeConnectionFromPool(connObj);
    }

    /**
     *  Remove connection from pool
     *
     *  @param connObj ConnectionObject
     */
    private void RemoveBusyConnectionFromPool(ConnectionObject connObj)
    {
        Coordinator coord;

        if (!connObj.isInUse())
            Tr.fatal(tc, "Connection is freed");

        coord = TranUtil.getCoordinator();

        // The branch follows the calling thread's current coordinator.
        if (coord == null)
            removeConnectionInLocalTran(connObj);
        else
            removeConnectionInGlobalTran(connObj);
    }

    private void removeConnectionInLocalTran(ConnectionObject connObj)
    {
        Tr.entry(tc, "removeConnectionInLocalTran");

        // Handle rollback (roll back outside an active global transaction)
        Connection conn = null;

        try {
            conn = connObj.getConnection();
        } catch (SQLException sqle) {
            Tr.fatal(tc, "Failed to get a connection {0}",
                     new Object[] { sqle });
        }

        try {
            // Rolled back before closing, so uncommitted local work is discarded. Failures only
            // warn, and the connection is still dropped.
            conn.rollback();
        } catch (SQLException sqle) {
            Tr.warning(tc, "Local roll back failure {0}",
                       new Object[] { sqle });
        }

        try {
            // call the before close callback
            connObj.beforeCloseCallback();

            if (JTACompliant) {
                PooledConnection pc;
                pc = connObj.getXAConnection();
                pc.close();
            } else
                conn.close();
        } catch (Exception sqle) {
            Tr.warning(tc, "Failed to close a connection {0}",
                       new Object[] { sqle });
        }
        //total Connection minus 1
        usedconnections.remove(connObj);
        totalConnections--;

        //update EPM counters
        if (epmData != null) {
            epmData.setAvgPoolSize(totalConnections);
            if (totalConnections != 0)
                epmData.setPercentUsed((usedconnections.size() * 100)
                                       / totalConnections);
        }

        Tr.exit(tc, "removeConnectionInLocalTran");
        return;
    }

    /*
     * Remove a busy connection that is associated with a global transaction
     */
    private void removeConnectionInGlobalTran(ConnectionObject connObj)
    {
        CoordinatorOperations coordOps = connObj.getCoordinator();
        Tr.entry(tc, "removeConnectionInGlobalTran");

        if (coordOps == null) {
            Tr.fatal(tc, "connection object is in local transaction context");
            removeConnectionInLocalTran(connObj);
            Tr.exit(tc, "removeConnectionInGlobalTran");
            return;
        }
        Status status = coordOps.get_status();

        if (tc.isEventEnabled())
            Tr.event(tc, "removeConnection w/ transaction status:" + TranUtil.statusToString(status));

        // Marking the transaction rollback-only keeps it from committing without this connection's
        // work.
        try {
            //
            // mark the transaction rollback only
            //
            coordOps.rollback_only();
        } catch (Inactive ignore) {
            Tr.warning(tc, "Transaction inactive {0}", new Object[] { ignore });
        }

        //
        // Connection is closed and removed from inUse pool. Otherwise the connection may
        // be reused later as if nothing happened.
        //
        try {
            // call the before close callback
            connObj.beforeCloseCallback();

            if (JTACompliant) {
                PooledConnection pc;
                pc = connObj.getXAConnection();
                pc.close();
            } else {
                connObj.getConnection().close();
            }
        } catch (SQLException sqle) {
            Tr.warning(tc, "connection close failure {0}",
                       new Object[] { sqle });
        }
        //total Connection minus 1
        usedconnections.remove(connObj);
        totalConnections--;

        //update EPM counters
        if (epmData != null) {
            epmData.setAvgPoolSize(totalConnections);
            if (totalConnections != 0)
                epmData.setPercentUsed((usedconnections.size() * 100)
                                       / totalConnections);
        }

        Tr.exit(tc, "removeConnectionInGlobalTran");
        return;

    }

    // freelist no need to be synchronized so far
    private void RemoveFreeConnectionFromPool(ConnectionObject connObj)
    {
        Tr.entry(tc, "RemoveFreeConnectionFromPool");

        if (connObj.isInUse())
            Tr.fatal(tc, "connection is in use");

        try {
            // call the before close callback
            connObj.beforeCloseCallback();

            if (JTACompliant) {
                PooledConnection pc;
                pc = connObj.getXAConnection();
                pc.close();
            } else
                connObj.getConnection().close();
        } catch (SQLException sqle) {
            Tr.warning(tc, "connection close failure {0}",
                       new Object[] { sqle });
        }

        // The counter drops only when the connection is found in the free list, so removing it
        // twice does not count twice. The close is attempted either way.
        if (connections.contains(connObj)) {
            connections.remove(connObj);
            //total Connection minus 1
            totalConnections--;

            //update EPM counters
            if (epmData != null)
                epmData.setAvgPoolSize(totalConnections);
        } else
            Tr.event(tc, "connObj is not in the pool. ");

        Tr.exit(tc, "RemoveFreeConnectionFromPool");
    }

    // close the connection and drop it from the used list
    private void removeFromInUseList(ConnectionObject connObj)
    {
        try {
            Tr.entry(tc, "removeFromInUseList");

            // call the before close callback
            connObj.beforeCloseCallback();

            Connection conn = (Connection) connObj.getConnection();
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException sqle) {
                    Tr.event(tc, "Exception closing connection", sqle);
                }
            }
            // The counter drops only for a connection still on the used list. Dropping it lowers
            // the total below the maximum, and a waiter is woken.
            if (usedconnections.contains(connObj)) {
                usedconnections.remove(connObj);
                totalConnections--;

                wakeupAnyWaiterForFreeConnection();
            } else
                Tr.event(tc, "connObj is not in used connection list. ");
        } catch (SQLException se) {
            Tr.event(tc, "connObj getConnection error ...", se);
        }

        Tr.exit(tc, "removeFromInUseList");
    }

    /**
     * this method removes all connections on the free list
     */
    synchronized void removeAllFromFreeList()
    {

        Tr.entry(tc, "removeAllFromFreeList");
        int loopValue = connections.size();

        if (tc.isEventEnabled())
            Tr.event(tc, "free connections before removal: " + loopValue);

        if (loopValue != 0) {
            // walk through all entries in connections
            ConnectionObject connObj = (ConnectionObject) (connections.getHead());

            while (connObj != null) {
                Tr.event(tc, "# free connections: " + connections.size());
                RemoveFreeConnectionFromPool(connObj);
                // The head is read again on each pass because RemoveFreeConnectionFromPool unlinks
                // it.
                connObj = (ConnectionObject) (connections.getHead());
            }
        }
        Tr.exit(tc, "removeAllFromFreeList");
    }

    /**
     * this method marks all connections on the used list as
     * possibly stale
     */
    synchronized void setAllInUseList()
    {

        ConnectionObject connObj = null;

        Tr.entry(tc, "setAllInUseList");
        if (usedconnections.size() != 0) {
            // walk through all entries in connections
            connObj = (ConnectionObject) (usedconnections.getHead());

            while (connObj != null) {
                // Marked connections are discarded, not pooled, when ReturnConnectionToFreePool
                // sees them.
                synchronized (connObj) {
                    // Mark the connections possibly stale
                    connObj.setMaybeStale(true);
                    connObj = (ConnectionObject) connObj.next;
                }
            }
        }
        Tr.exit(tc, " setAllInUseList");
    }

    /**
     *  Return a connection back to the free pool. Stale or possibly stale
     *  connections are closed and dropped instead; if the pool has been
     *  closed, the connection is closed rather than pooled.
     *
     *  @param connObj ConnectionObject
     */
    protected void ReturnConnectionToFreePool(ConnectionObject connObj)
    {
        // This method ends in notify, so callers must hold the pool lock. Every caller here does,
        // from a synchronized method or block.
        Tr.entry(tc, "ReturnConnectionToFreePool");

        // a connection that may be stale is never put into the free pool
        if (connObj.maybeStale()) {
            Tr.debug(tc, "Connection maybe stale");
            Tr.debug(tc, "Do not return to free pool");
            // Only this connection is dropped; the free list and the other in-use connections are
            // left as they are.
            removeFromInUseList(connObj);
            return;
        }
        // check whether the connection is stale
        // remove the connection from the used list
        if (connObj.isStale()) {
            // One stale connection refreshes the whole pool. This connection is closed, every free
            // connection is closed, and every in-use connection is marked possibly stale, so each
            // of those is dropped when it is next returned.
            Tr.debug(tc,
                     " Stale connection. Remove from used list, empty freelist, mark inuse connections");
            removeFromInUseList(connObj);
            // mark other connections stale
            // remove from the free list
            removeAllFromFreeList();
            setAllInUseList();
            return;
        }

        // reset reference count to zero
        connObj.resetReferenceCnt();

        // A connection returned with a transaction active and auto-commit off is rolled back, so
        // uncommitted work is not handed to the next user. Failures here are ignored and the
        // connection is still pooled.
        if (connObj.isTranActive()) {
            try {
                if (!connObj.getConnection().getAutoCommit()) {
                    Tr.event(tc, "connObj wrong state ... ");

                    try {
                        connObj.getConnection().rollback();
                    } catch (Exception e) {}
                }
            } catch (Exception e) {
                Tr.event(tc, "connObj getConnection error ...", e);

            }

            connObj.resetTranActive();
        }

        // remove the mapping between the connection object and
        // the connection handle.
        if (JTACompliant) {
            Tr.event(tc, "remove the mapping in mapTable");
            if (mapTable.remove(connObj.getXAConnection()) == null)
                Tr.warning(tc, "no mapping found in mapTable");
        }

        // If closeAll() has already been called on the connection
        // pool, close this connection and do NOT add it to the free pool.

        if (this.poolHasBeenClosed) {
            // After closeAll or shutdown, returned connections are closed rather than pooled, so a
            // closed pool never fills again.
            try {
                if (!JTACompliant)
                    connObj.getConnection().close();
                else {
                    // This really needs to be the pooled connection
                    PooledConnection pc;
                    pc = connObj.getXAConnection();
                    pc.close();
                }
            } catch (SQLException sqle) {
                Tr.event(tc, "Failed to close the connection. ", sqle);
            }

            // remove the connection from the used connection list
            usedconnections.remove(connObj);

            if (totalConnections != 0 && epmData != null)
                epmData.setPercentUsed((usedconnections.size() * 100) / totalConnections);

        } else {
            // put the connection back to the free connection list
            usedconnections.remove(connObj);
            // Added at the tail, the end that getConnectionFromFreePool takes from.
            connections.addToTail(connObj);
            connObj.stampConnectionFree();

            if (epmData != null && totalConnections != 0)
                epmData.setPercentUsed((usedconnections.size() * 100) / totalConnections);

            // Ends the exhausted period started in getConnectionFromFreePool and reports its start
            // time.
            if (poolExhausted && this.epmData != null) {
                this.epmData.setTimeMaxedOut(this.timePoolExhausted);
                poolExhausted = false;
            }
        }

        //
        // notify any waiters in getConnection
        //
        wakeupAnyWaiterForFreeConnection();

        if (tc.isEventEnabled())
            Tr.event(tc, "free pool size:" + connections.size());

        Tr.exit(tc, "ReturnConnectionToFreePool");
    }

    /**
     * This method wakes up any waiters waiting in the getConnectionFromPool
     * method
     */
    private void wakeupAnyWaiterForFreeConnection()
    {
        // notify any waiters in getConnection
        if (nWaiters > 0) {
            if (tc.isEventEnabled()) {
                Tr.event(tc, "Waking up a waiter for free connection: URL = " +
                                   (url != null ? url : dataSourceName) +
                                   ", user = " + user + ", nWaiters = " +
                                   nWaiters);
            }
            // notify wakes one waiter, matching the single connection just freed or the single
            // slot just opened.
            notify();
        }
    }

    /**
     * Implementation of the AlarmListener interface
     * used for alarms started by this class
     * This method is called when an alarm goes off
     *
     * @param timedObject the object set up when the alarm
     * was started
     */
    public void alarm(Object timedObject)
    {
        Integer alarmKey = (Integer) timedObject;
        // The key is compared by identity. ORPHAN_ALARM and IDLE_ALARM are created with new
        // Integer, so they are distinct objects that only the alarms armed here pass back.
        if (timedObject == ORPHAN_ALARM)
            orphanCollection();
        else if (timedObject == IDLE_ALARM)
            idleCollection();
    }

    /**
     *  Get the user for this pool
     *
     *  @return userName Returns the name of the user.
     */
    public String getUser()
    {
        return (user);
    }

    /**
     *  Get the password
     */
    public String getPassword()
    {
        return (password);
    }

    /**
     *  Get the Qualified name of the connection
     *
     *  @return qualifiedName   Returns the Qualified name of the connection.
     */
    public String getQualifiedName()
    {
        return qualifiedName;
    }

    /**
     *  Get the database URL from the qualified name of the connection
     *
     *  @return the part of the qualified name after the first '.'
     */

    protected String getDbUrl(String qualifiedName) throws SQLException
    {
        // Returns everything after the first '.', e.g. "ds1.jdbc:db2:sample" gives
        // "jdbc:db2:sample". A name without '.' comes back whole.
        return (qualifiedName.substring(qualifiedName.indexOf(".")
                                        + 1));
    }

    /**
     *  Get the DataSource of the connection
     *
     *  @return dataSource name Returns the DataSource name of the connection.
     */
    protected String getDSName(String qualifiedName) throws SQLException
    {
        // Returns everything before the first '.', e.g. "ds1" from "ds1.jdbc:db2:sample". A name
        // without '.' makes substring throw StringIndexOutOfBoundsException.
        return (qualifiedName.substring(0, qualifiedName.indexOf(".")));
    }

    /**
     *  Dump the connection pool to the trace file.
     */
    public void dump()
    {
        try {
            Tr.dump(tc, "-- ConnectionPool Dump --", dataSourceName);
            if (url != null)
                Tr.dump(tc, "URL: " + url);
            // Only whether a password is set is printed, never the password itself.
            Tr.dump(tc, "user = " + user + ", password specified =" + (password != null));
            Tr.dump(tc, "maximun pool size: " + poolSpec.getMaxConnections());
            Tr.dump(tc, totalConnections + " connections in pool.");
            Tr.dump(tc, nWaiters + " waiters for available connections");
            Enumeration e = connections.elements();
            Enumeration ue = usedconnections.elements();
            ConnectionObject ta;
            Tr.dump(tc, connections.size() + " free connections in pool.");
            while (e.hasMoreElements()) {
                ta = (ConnectionObject) e.nextElement();
                ta.dump();
            }
            Tr.dump(tc, usedconnections.size() + " in-use connections in pool");
            while (ue.hasMoreElements()) {
                ta = (ConnectionObject) ue.nextElement();
                ta.dump();
            }
        } catch (Exception e) {
            Tr.event(tc, "dump failed", e);
        }
    }
}
