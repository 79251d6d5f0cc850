/*
 * Unit tests for the connection pool, run against H2 in-memory databases. They cover checkout and
 * reuse of pooled connections, blocking when the pool is full, the prepared-statement cache, idle
 * and orphan collection, stale-connection handling, and pools built over an XA data source. Each
 * test gets a pool from ConnectionManager or builds a ConnectionPool directly. It then uses the
 * pool's public calls and checks each handle's ConnectionObject to see which physical connection
 * was handed out.
 */
package com.ibm.ejs.dbm.jdbcext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.db2.jdbc.app.stdext.udb.DB2XADataSource;
import com.ibm.ejs.dbm.driver.EJSConnectionInternal;
import com.ibm.ejs.dbm.sql.Connection20Ext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

public class ConnectionPoolTest {

    // called by the database through an alias: fails the way a lost connection does
    public static int stale() throws SQLException {
        throw new SQLException("connection lost", "08003");
    }

    /**
     * Builds the pool key from a "ds." prefix and an H2 URL. DB_CLOSE_DELAY=-1 keeps the in-memory
     * database alive after its last connection closes, and a distinct name per test keeps pools
     * and data apart.
     */
    static ConnectionPool pool(String db, PoolSpec spec) throws SQLException {
        return ConnectionManager.getConnectionPool("ds.jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1", "sa", "", spec);
    }

    /**
     * Unwraps a pooled handle to its ConnectionObject, so tests can tell whether two handles share
     * one physical connection.
     */
    static ConnectionObject obj(Connection c) {
        return ((Connection20Ext) c).getConnObj();
    }

    @Test
    void dataSourceHandsOutReturnsAndReusesConnections() throws Exception {
        DataSourceImpl ds = new DataSourceImpl("ds", "jdbc:h2:mem:reuse;DB_CLOSE_DELAY=-1", "sa", "",
                                               new PoolSpec(1, 2, 0, 0, 1));
        Connection c = ds.getConnection();
        assertTrue(c.getAutoCommit());
        c.createStatement().executeUpdate("CREATE TABLE T(ID INT PRIMARY KEY)");
        ConnectionObject first = obj(c);
        c.close();

        Connection again = ds.getConnection();
        // Closing the first handle returns its physical connection to the pool, so the next
        // request gets the same ConnectionObject.
        assertSame(first, obj(again));
        // The closed handle no longer owns the connection, so any use of it fails as preempted.
        assertThrows(ConnectionPreemptedException.class, () -> c.createStatement());
        // The table made through the first handle is visible here because both handles use the
        // same database with autocommit on.
        ResultSet rs = again.createStatement().executeQuery("SELECT COUNT(*) FROM T");
        rs.next();
        assertEquals(0, rs.getInt(1));
        again.close();
    }

    @Test
    void poolAtMaximumWaitsThenTimesOut() throws Exception {
        ConnectionPool pool = pool("max", new PoolSpec(0, 1, 0, 0, 1));
        Connection c = pool.getConnection();
        long start = System.currentTimeMillis();
        // The pool's only connection is held, so the second request must block and then fail. The
        // elapsed time shows it waited rather than being refused at once.
        assertThrows(ConnectionTimeoutException.class, () -> pool.getConnection());
        assertTrue(System.currentTimeMillis() - start >= 900);
        c.close();
    }

    @Test
    void waiterWokenByShrinkingPoolOpensConnection() throws Exception {
        ConnectionPool pool = pool("shrink", new PoolSpec(0, 1, 0, 0, 10));
        final Connection c = pool.getConnection();
        Thread t = new Thread() {
            public void run() {
                try {
                    Thread.sleep(300);
                    // Marks the connection stale before closing it, so the pool drops it instead
                    // of reusing it. This frees the only slot for the blocked caller.
                    obj(c).setIsStale(true);
                    c.close();
                } catch (Exception ex) {
                }
            }
        };
        t.start();
        long start = System.currentTimeMillis();
        Connection d = pool.getConnection();
        assertTrue(System.currentTimeMillis() - start < 5000);
        // The waiter gets a new physical connection, not the stale one.
        assertTrue(obj(d) != obj(c));
        d.close();
    }

    @Test
    void preparedStatementCacheReturnsSameStatementForSameSql() throws Exception {
        ConnectionPool pool = pool("cache", new PoolSpec(1, 1, 0, 0, 1));
        EJSConnectionInternal c = (EJSConnectionInternal) pool.getConnection();
        String sql = "SELECT 1";
        // Statements are cached under the caller's key, here 7, so asking again with the same key
        // and SQL returns the same object.
        assertSame(c.prepareStatement(7, sql), c.prepareStatement(7, sql));
        // Preparing the same SQL on the underlying ConnectionObject yields the statement held
        // under key 7.
        assertSame(obj((Connection) c).prepareStatement(sql), c.lookupPreparedStatement(7));
        ((Connection) c).close();
    }

    @Test
    void statementWhoseKeyLeftTheConnectionsCacheIsNotHandedOutClosed() throws Exception {
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:mem:keys;DB_CLOSE_DELAY=-1");
        // Set only for the pool creation and first checkout below, then cleared, so no other test
        // sees a key cache of size 1.
        System.setProperty("com.ibm.ejs.dbm.PrepStmtKeyCacheSize", "1");
        ConnectionPool pool = new ConnectionPool("xads.jdbc:h2:mem:keys", "sa", "", new PoolSpec(1, 1, 0, 0, 1),
                                                 new DB2XADataSource(h2), null);
        Connection c = pool.getConnection();
        System.clearProperty("com.ibm.ejs.dbm.PrepStmtKeyCacheSize");
        c.prepareStatement("SELECT 1").executeQuery();
        // With a key cache of one entry, the key for "SELECT 1" is pushed out by "SELECT 2".
        c.prepareStatement("SELECT 2").executeQuery();
        c.close();
        c = pool.getConnection();
        // On the next checkout, preparing the evicted SQL must still give a usable statement, not
        // a closed one.
        assertTrue(c.prepareStatement("SELECT 1").executeQuery().next());
        c.close();
    }

    @Test
    void idleConnectionsAreReapedDownToMinimum() throws Exception {
        ConnectionPool pool = pool("idle", new PoolSpec(1, 3, 3600, 0, 1));
        Connection a = pool.getConnection(), b = pool.getConnection(), c = pool.getConnection();
        a.close();
        b.close();
        c.close();
        pool.idleCollection(); // used since the last pass: kept
        assertEquals(3, pool.totalConnections());
        // A second pass finds the three connections unused since the first pass and removes all
        // but one.
        pool.idleCollection();
        assertEquals(1, pool.totalConnections());
    }

    @Test
    void orphanedConnectionIsReclaimed() throws Exception {
        ConnectionPool pool = pool("orphan", new PoolSpec(0, 1, 0, 3600, 1));
        Connection c = pool.getConnection();
        // The connection has not been closed, so after two orphan passes it is taken back from its
        // holder.
        pool.orphanCollection();
        pool.orphanCollection();
        assertThrows(ConnectionPreemptedException.class, () -> c.createStatement());
        pool.getConnection().close(); // the reclaimed connection is free again
        assertEquals(1, pool.totalConnections());
    }

    @Test
    void staleSqlStateMarksConnectionStaleAndEmptiesPool() throws Exception {
        ConnectionPool pool = pool("stale", new PoolSpec(2, 2, 0, 0, 1));
        Connection c = pool.getConnection();
        // H2's CREATE ALIAS maps the SQL function STALE to the static stale() method above, so
        // calling it raises SQLState 08003 inside the database.
        c.createStatement().execute("CREATE ALIAS STALE FOR 'com.ibm.ejs.dbm.jdbcext.ConnectionPoolTest.stale'");
        // That SQLState surfaces as StaleConnectionException and flags the ConnectionObject as
        // stale.
        assertThrows(StaleConnectionException.class, () -> c.createStatement().executeQuery("CALL STALE()"));
        assertTrue(obj(c).isStale());
        c.close();
        // Closing the stale connection removes it and also the pool's other connection, leaving
        // none.
        assertEquals(0, pool.totalConnections());
    }

    @Test
    void closeAllClosesEveryFreeConnection() throws Exception {
        ConnectionPool pool = pool("closeall", new PoolSpec(3, 3, 0, 0, 1));
        pool.shutdown();
        assertEquals(0, pool.totalConnections());
    }

    @Test
    void xaPoolReusesItsXAConnectionsAndClosesStaleOnes() throws Exception {
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:mem:xa;DB_CLOSE_DELAY=-1");
        // A one-element array lets the proxy lambdas count close calls.
        final int[] closed = new int[1];
        // Wraps H2's XADataSource in a proxy that passes every call through. Each XAConnection it
        // returns is wrapped again, so calls to close on it are counted.
        javax.sql.XADataSource counting = (javax.sql.XADataSource) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] { javax.sql.XADataSource.class }, (p, m, args) -> {
                final Object r = invoke(m, h2, args);
                if (!(r instanceof javax.sql.XAConnection))
                    return r;
                return Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] { javax.sql.XAConnection.class }, (p2, m2, args2) -> {
                        if (m2.getName().equals("close"))
                            closed[0]++;
                        return invoke(m2, r, args2);
                    });
            });
        ConnectionPool pool = new ConnectionPool("xads.jdbc:h2:mem:xa", "sa", "", new PoolSpec(1, 1, 0, 0, 1),
                                                 new DB2XADataSource(counting), null);
        Connection c = pool.getConnection();
        c.createStatement().executeUpdate("CREATE TABLE X(ID INT)");
        // The pool's single in-use ConnectionObject, read directly from the used list.
        ConnectionObject first = (ConnectionObject) pool.usedconnections.getHead();
        c.close();
        Connection d = pool.getConnection();
        assertSame(first, pool.usedconnections.getHead());

        first.setIsStale(true);
        d.close();
        // Closing a handle whose connection is stale closes the underlying XAConnection exactly
        // once and removes it from the pool.
        assertEquals(1, closed[0]);
        assertEquals(0, pool.totalConnections());
    }

    /**
     * Invokes the target reflectively and rethrows the cause of any InvocationTargetException, so
     * a proxy caller sees the driver's own exception.
     */
    static Object invoke(java.lang.reflect.Method m, Object target, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }
}
