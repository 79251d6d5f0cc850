/*
 * Tests pooled connections inside global transactions run by UserTransactionImpl. A static setup
 * starts the transaction service over a CORBA ORB and gives ConnectionManager a SyncDriverFactory,
 * so pools can follow transaction boundaries. Each test makes an H2 database with table T, does
 * inserts through pooled connections, then commits or rolls back. Row counts, read over separate
 * DriverManager connections, show the outcome.
 */
package com.ibm.ejs.dbm.jdbcext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.db2.jdbc.app.stdext.udb.DB2XADataSource;
import com.ibm.ejs.jts.jta.UserTransactionImpl;
import com.ibm.ejs.jts.jts.Jts;
import com.ibm.ejs.util.tran.SyncDriverFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;

class PoolTransactionTest {

    /**
     * Shared by both tests; each test ends every transaction it begins, so the shared object holds
     * none between tests.
     */
    static UserTransactionImpl ut = new UserTransactionImpl();
    static SyncDriverFactory sdFactory;

    @BeforeAll
    static void init() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
        p.put("org.omg.CORBA.ORBInitialHost", "localhost");
        p.put("com.sun.corba.ee.ORBServerHost", "localhost");
        // as the server start does once its transaction service is up
        sdFactory = new SyncDriverFactory(Jts.init(ORB.init(new String[0], p)));
        // Pools created from here on through ConnectionManager get this factory.
        ConnectionManager.setSyncDriverFactory(sdFactory);
    }

    /**
     * Creates table T once in a fresh in-memory database and returns its URL for the pool and for
     * rows().
     */
    static String url(String db) throws SQLException {
        String url = "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            c.createStatement().execute("CREATE TABLE T(ID INT)");
        }
        return url;
    }

    static int rows(String url) throws SQLException {
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM T");
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Closes the handle straight after the insert, so the next request in the same transaction can
     * reuse that connection.
     */
    static void insert(Connection c) throws SQLException {
        c.prepareStatement("INSERT INTO T VALUES(1)").executeUpdate();
        c.close();
    }

    @Test
    void oneGlobalTransactionUsesOneConnectionAndEndsWithIt() throws Exception {
        String url = url("onephase");
        DataSourceImpl ds = new DataSourceImpl("tx", url, "sa", "", new PoolSpec(0, 2, 0, 0, 1));
        ut.begin();
        Connection a = ds.getConnection();
        insert(a);
        Connection b = ds.getConnection();
        ConnectionObject used = ConnectionPoolTest.obj(a);
        // Within one global transaction, a second request returns the same ConnectionObject as the
        // first.
        assertSame(used, ConnectionPoolTest.obj(b));
        insert(b);
        ut.commit();
        assertEquals(2, rows(url));
        ut.begin();
        insert(ds.getConnection());
        ut.rollback();
        // The rollback discards the third insert, so the two committed rows remain.
        assertEquals(2, rows(url));
        // A null spec looks up the pool already made for this key. After the transaction ends, the
        // connection is back in it.
        assertTrue(ConnectionManager.getConnectionPool("tx." + url, "sa", "", null).contain(used));
    }

    @Test
    void xaPoolWorkCommitsAndRollsBackWithTheTransaction() throws Exception {
        String[] urls = { url("xa1"), url("xa2") };
        ConnectionPool[] pools = new ConnectionPool[2];
        for (int i = 0; i < 2; i++) {
            JdbcDataSource h2 = new JdbcDataSource();
            h2.setURL(urls[i]);
            // Each pool gets the factory directly, since it is built without ConnectionManager.
            pools[i] = new ConnectionPool("xa" + i + ".jdbc:h2", "sa", "", new PoolSpec(0, 2, 0, 0, 1),
                                          new DB2XADataSource(h2), sdFactory);
        }
        ut.begin();
        insert(pools[0].getConnection());
        insert(pools[1].getConnection());
        ut.commit();
        ut.begin();
        insert(pools[0].getConnection());
        insert(pools[1].getConnection());
        ut.rollback();
        for (int i = 0; i < 2; i++) {
            // Only the committed insert survives in each database, and each pool kept its one
            // connection after the transactions ended.
            assertEquals(1, rows(urls[i]));
            assertEquals(1, pools[i].totalConnections());
        }
    }
}
