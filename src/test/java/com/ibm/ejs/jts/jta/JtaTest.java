/*
 * Tests the JTA transaction manager with H2 XA branches. Each Branch wraps the XAResource of its
 * own in-memory database and records every XA call in order. The tests compare those call lists
 * and the row counts read over plain connections against the expected one-phase, two-phase,
 * rollback and heuristic outcomes. The transaction service is started once over a CORBA ORB, and
 * every test ends the transactions it begins through the shared UserTransactionImpl.
 */
package com.ibm.ejs.jts.jta;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ejs.jts.jta.onephase.OnePhaseXAResourceImpl;
import com.ibm.ejs.jts.jts.Jts;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import javax.sql.XAConnection;
import javax.transaction.HeuristicMixedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;

class JtaTest
{
    static UserTransactionImpl ut = new UserTransactionImpl();
    /**
     * Incremented for each new Branch, so every branch gets its own database.
     */
    static int next;

    @BeforeAll
    static void init()
    {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
        p.put("org.omg.CORBA.ORBInitialHost", "localhost");
        p.put("com.sun.corba.ee.ORBServerHost", "localhost");
        Jts.init(ORB.init(new String[0], p));
    }

    /** An XA branch on a fresh in-memory database, recording the XA calls made on it. */
    static class Branch implements XAResource
    {
        final String url = "jdbc:h2:mem:jta" + (next++) + ";DB_CLOSE_DELAY=-1";
        final XAConnection xacon;
        final XAResource xa;
        final Connection con;
        final Vector calls = new Vector();
        /**
         * When nonzero, commit records the call and then throws an XAException with this code
         * instead of committing.
         */
        int commitError;

        Branch() throws SQLException
        {
            JdbcDataSource ds = new JdbcDataSource();
            ds.setURL(url);
            // The XA calls go to this XAConnection's resource, and work done through con joins
            // whatever branch that resource has started.
            xacon = ds.getXAConnection();
            xa = xacon.getXAResource();
            con = xacon.getConnection();
            // The table is created over a separate plain connection, so setup is never part of a
            // transaction branch.
            try (Connection c = DriverManager.getConnection(url)) {
                c.createStatement().execute("create table t(id int)");
            }
        }

        void insert() throws SQLException
        {
            con.createStatement().execute("insert into t values(1)");
        }

        int rows() throws SQLException
        {
            try (Connection c = DriverManager.getConnection(url)) {
                ResultSet rs = c.createStatement().executeQuery("select count(*) from t");
                rs.next();
                return rs.getInt(1);
            }
        }

        public void start(Xid x, int f) throws XAException { calls.add("start"); xa.start(x, f); }
        public void end(Xid x, int f) throws XAException { calls.add("end"); xa.end(x, f); }
        public int prepare(Xid x) throws XAException { calls.add("prepare"); return xa.prepare(x); }
        public void commit(Xid x, boolean one) throws XAException
        {
            // A one-phase commit is recorded as "commit1", so tests can tell it apart from the
            // second phase of two-phase commit.
            calls.add(one ? "commit1" : "commit");
            if (commitError != 0)
                throw new XAException(commitError);
            xa.commit(x, one);
        }
        public void rollback(Xid x) throws XAException { calls.add("rollback"); xa.rollback(x); }
        /**
         * Recorded only and not passed on to H2.
         */
        public void forget(Xid x) throws XAException { calls.add("forget"); }
        public Xid[] recover(int f) throws XAException { return xa.recover(f); }
        /**
         * Identity only, so two branches are never treated as one resource manager and each gets
         * its own start.
         */
        public boolean isSameRM(XAResource r) { return r == this; }
        public int getTransactionTimeout() throws XAException { return 0; }
        public boolean setTransactionTimeout(int s) throws XAException { return false; }
    }

    /**
     * Leaves the transaction active with one row pending in each branch; the caller must commit or
     * roll back.
     */
    static Branch[] enlistTwo() throws Exception
    {
        Branch a = new Branch(), b = new Branch();
        ut.begin();
        TransactionImpl tx = JTSXA.getTransaction();
        assertTrue(tx.enlistResource(a));
        assertTrue(tx.enlistResource(b));
        a.insert();
        b.insert();
        return new Branch[] { a, b };
    }

    @Test
    void twoPhaseCommit() throws Exception
    {
        Branch[] r = enlistTwo();
        assertEquals(Status.STATUS_ACTIVE, ut.getStatus());
        ut.commit();
        for (int i = 0; i < 2; i++) {
            // With two resources, each goes through prepare and then a two-phase commit.
            assertEquals("[start, end, prepare, commit]", r[i].calls.toString());
            assertEquals(1, r[i].rows());
        }
        assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
    }

    @Test
    void rollbackAndRollbackOnly() throws Exception
    {
        Branch[] r = enlistTwo();
        ut.rollback();
        Branch[] m = enlistTwo();
        ut.setRollbackOnly();
        assertEquals(Status.STATUS_MARKED_ROLLBACK, ut.getStatus());
        // A transaction marked rollback-only cannot commit, and its branches are rolled back
        // without ever being prepared.
        assertThrows(RollbackException.class, () -> ut.commit());
        for (int i = 0; i < 2; i++) {
            assertEquals(0, r[i].rows());
            assertEquals(0, m[i].rows());
            assertTrue(r[i].calls.contains("rollback"));
            assertFalse(m[i].calls.contains("prepare"));
        }
        assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
    }

    @Test
    void onePhaseCommitOfOnlyResource() throws Exception
    {
        Branch a = new Branch();
        ut.begin();
        JTSXA.getTransaction().enlistResource(a);
        a.insert();
        ut.commit();
        // A lone resource skips prepare and gets a one-phase commit.
        assertEquals("[start, end, commit1]", a.calls.toString());
        assertEquals(1, a.rows());
    }

    @Test
    void localConnectionCommitsAndRollsBack() throws Exception
    {
        Branch a = new Branch();
        Connection con = DriverManager.getConnection(a.url);
        con.setAutoCommit(false);
        // Wraps a non-XA connection with autocommit off as a one-phase resource. It must be
        // enlisted again in each new transaction.
        OnePhaseXAResourceImpl local = new OnePhaseXAResourceImpl(con);
        ut.begin();
        JTSXA.getTransaction().enlistResource(local);
        con.createStatement().execute("insert into t values(1)");
        ut.commit();
        assertEquals(1, a.rows());
        ut.begin();
        JTSXA.getTransaction().enlistResource(local);
        con.createStatement().execute("insert into t values(2)");
        ut.rollback();
        assertEquals(1, a.rows());
    }

    @Test
    void aLoneBranchThatCommitsHeuristicallyIsCommitted() throws Exception
    {
        Branch a = new Branch();
        // The lone branch reports a heuristic commit, and ut.commit must still finish without
        // throwing.
        a.commitError = XAException.XA_HEURCOM;
        ut.begin();
        assertTrue(JTSXA.getTransaction().enlistResource(a));
        ut.commit();
        assertEquals("[start, end, commit1]", a.calls.toString());
        Connection con = DriverManager.getConnection(a.url);
        con.setAutoCommit(false);
        ut.begin();
        // Commits for real and then reports a heuristic commit; again ut.commit must not throw.
        JTSXA.getTransaction().enlistResource(new OnePhaseXAResourceImpl(con) {
            public void commit(Xid x, boolean one) throws XAException
            {
                super.commit(x, one);
                throw new XAException(XAException.XA_HEURCOM);
            }
        });
        ut.commit();
    }

    @Test
    void heuristicMixedAndHazardAreReported() throws Exception
    {
        Branch[] r = enlistTwo();
        r[0].commitError = XAException.XA_HEURMIX;
        assertThrows(HeuristicMixedException.class, () -> ut.commit());
        // The mixed outcome is thrown to the caller, and the branch that reported it is told to
        // forget it.
        assertEquals("[start, end, prepare, commit, forget]", r[0].calls.toString());
        // The other branch still commits its row.
        assertEquals(1, r[1].rows());
        r = enlistTwo();
        r[0].commitError = XAException.XA_HEURHAZ;
        // A heuristic hazard is reported the same way as a mixed outcome.
        assertThrows(HeuristicMixedException.class, () -> ut.commit());
    }

    /** A branch that only records the XA calls, so that one connection may start a second branch. */
    static class Recorder extends Branch
    {
        Recorder() throws SQLException { }
        public void start(Xid x, int f) { calls.add("start"); }
        public void end(Xid x, int f) { calls.add("end"); }
        /**
         * Votes XA_OK without touching the database, so the branch needs a commit.
         */
        public int prepare(Xid x) { calls.add("prepare"); return XA_OK; }
        public void commit(Xid x, boolean one) { calls.add(one ? "commit1" : "commit"); }
    }

    @Test
    void aResourceDelistedAndEnlistedAgainIsCommitted() throws Exception
    {
        Branch[] r = enlistTwo();
        Recorder a = new Recorder();
        TransactionImpl tx = JTSXA.getTransaction();
        assertTrue(tx.enlistResource(a));
        assertTrue(tx.delistResource(a, XAResource.TMSUCCESS));
        assertTrue(tx.enlistResource(a));
        ut.commit();
        // Delisting ends the branch and enlisting again starts it once more, yet the branch is
        // prepared and committed only once.
        assertEquals("[start, end, start, end, prepare, commit]", a.calls.toString());
    }

    @Test
    void poolDelistKeepsTheBranchInTheTransaction() throws Exception
    {
        Branch a = new Branch(), b = new Branch();
        ut.begin();
        // Enlists through JTSXA's own entry point rather than the transaction object.
        assertTrue(JTSXA.enlist(a, null, 0, "sa", ""));
        assertTrue(JTSXA.enlist(b, null, 0, "sa", ""));
        a.insert();
        b.insert();
        assertTrue(JTSXA.delist(a, XAResource.TMSUCCESS));
        assertTrue(JTSXA.delist(b, XAResource.TMSUCCESS));
        // Both branches were delisted before the commit, yet both are still prepared and
        // committed.
        ut.commit();
        for (Branch r : new Branch[] { a, b }) {
            assertEquals("[start, end, prepare, commit]", r.calls.toString());
            assertEquals(1, r.rows());
        }
    }
}
