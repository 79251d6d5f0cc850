package com.ibm.ejs.jts.jts;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ejs.jts.jta.JTSXA;
import com.ibm.ejs.jts.jta.UserTransactionImpl;
import com.ibm.ejs.jts.jta.XAServantManager;
import com.ibm.ejs.jts.tranLog.logFile;
import com.ibm.ejs.jts.tranLog.tranLogMirrored;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;

/** A transaction over two H2 file databases, the service and databases crashed midway, then a new start. */
class RecoveryTest
{
    static final ORB orb;
    static {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
        p.put("org.omg.CORBA.ORBInitialHost", "localhost");
        p.put("com.sun.corba.ee.ORBServerHost", "localhost");
        orb = ORB.init(new String[0], p);
    }

    @AfterAll
    static void drop()
    {
        Jts.service = null;
    }

    /** A branch that stops its thread for good at prepare (after preparing) or at commit (before committing). */
    static class Gate implements XAResource
    {
        final XAResource xa;
        final String stopAt;
        final CountDownLatch stopped = new CountDownLatch(1);

        Gate(XAResource xa, String stopAt) { this.xa = xa; this.stopAt = stopAt; }

        void stop(String at)
        {
            if (!at.equals(stopAt))
                return;
            stopped.countDown();
            try { new CountDownLatch(1).await(); } catch (InterruptedException e) { }
        }

        public void start(Xid x, int f) throws XAException { xa.start(x, f); }
        public void end(Xid x, int f) throws XAException { xa.end(x, f); }
        public int prepare(Xid x) throws XAException { int r = xa.prepare(x); stop("prepare"); return r; }
        public void commit(Xid x, boolean one) throws XAException { stop("commit"); xa.commit(x, one); }
        public void rollback(Xid x) throws XAException { xa.rollback(x); }
        public void forget(Xid x) throws XAException { xa.forget(x); }
        public Xid[] recover(int f) throws XAException { return xa.recover(f); }
        public boolean isSameRM(XAResource r) { return r == this; }
        public int getTransactionTimeout() throws XAException { return 0; }
        public boolean setTransactionTimeout(int s) throws XAException { return false; }
    }

    static String url(File dir, int i)
    {
        return "jdbc:h2:" + new File(dir, "db" + i).getAbsolutePath();
    }

    static XAConnection open(File dir, int i) throws Exception
    {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL(url(dir, i));
        return ds.getXAConnection();
    }

    static int rows(File dir, int i) throws Exception
    {
        try (Connection c = DriverManager.getConnection(url(dir, i))) {
            ResultSet rs = c.createStatement().executeQuery("select count(*) from t");
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Runs a transaction inserting a row in each database until the gate of
     * the first stops it at stopAt, then crashes the service and the
     * databases, and starts a new service on the same log.
     */
    static File crashAndRestart(String name, String stopAt) throws Exception
    {
        final File dir = new File("target/recovery-test/" + name).getAbsoluteFile();
        for (File f : dir.exists() ? dir.listFiles() : new File[0])
            f.delete();
        final String log = new File(dir, "tranlog").getPath();
        Jts.service = null;
        Jts.init(orb, name, log);
        final Gate[] gates = new Gate[2];
        final Connection[] cons = new Connection[2];
        for (int i = 0; i < 2; i++) {
            try (Connection c = DriverManager.getConnection(url(dir, i))) {
                c.createStatement().execute("create table t(id int)");
            }
            XAConnection xc = open(dir, i);
            gates[i] = new Gate(xc.getXAResource(), i == 0 ? stopAt : "");
            cons[i] = xc.getConnection();
        }
        Thread worker = new Thread() {
            public void run() {
                try {
                    UserTransactionImpl ut = new UserTransactionImpl();
                    ut.begin();
                    for (int i = 0; i < 2; i++) {
                        JTSXA.getTransaction().enlistResource(gates[i]);
                        cons[i].createStatement().execute("insert into t values(1)");
                    }
                    ut.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        worker.setDaemon(true);
        worker.start();
        gates[0].stopped.await();

        // the crash: the databases go down at once, the service is dropped
        for (int i = 0; i < 2; i++)
            try (Connection c = DriverManager.getConnection(url(dir, i))) {
                c.createStatement().execute("shutdown immediately");
            } catch (Exception e) { }
        Jts.service = null;

        for (int i = 0; i < 2; i++) {
            XAResource xa = open(dir, i).getXAResource();
            assertEquals(1, xa.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN).length);
            XAServantManager.getInstance().addRecoverableResource(xa, null, null);
        }
        Jts.init(orb, name, log);
        for (int i = 0; i < 2; i++)
            assertEquals(0, open(dir, i).getXAResource().recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN).length);
        return dir;
    }

    @Test
    void preparedIsCommittedByTheNextStart() throws Exception
    {
        File dir = crashAndRestart("prepared", "commit");
        assertEquals(1, rows(dir, 0));
        assertEquals(1, rows(dir, 1));
        // the record is erased once the outcome is delivered
        tranLogMirrored files = new tranLogMirrored(new String[] { new File(dir, "tranlog/tranlog1").getPath(),
            new File(dir, "tranlog/tranlog2").getPath() }, logFile.minimumSize);
        assertEquals(0, files.retrieve(files.getOwner("prepared")).length);
    }

    @Test
    void unrecordedIsRolledBackByTheNextStart() throws Exception
    {
        File dir = crashAndRestart("unrecorded", "prepare");
        assertEquals(0, rows(dir, 0));
        assertEquals(0, rows(dir, 1));
    }
}
