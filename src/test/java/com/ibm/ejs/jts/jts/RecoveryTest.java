package com.ibm.ejs.jts.jts;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ejs.jts.jta.JTSXA;
import com.ibm.ejs.jts.jta.UserTransactionImpl;
import com.ibm.ejs.jts.jta.factory.OraJTAXAResourceFactory;
import com.ibm.ejs.jts.jta.factory.OraJTAXAResourceInfo;
import com.ibm.ejs.jts.tranLog.logFile;
import com.ibm.ejs.jts.tranLog.tranLogMirrored;
import com.ibm.ejs.oa.EJSORB;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import oracle.jdbc.xa.client.OracleXADataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A transaction over two XA data sources stops its process after both
 * branches prepared; the service then starts again on its log.
 */
class RecoveryTest
{
    static final File dir = new File("target/recovery-test").getAbsoluteFile();

    /** A branch that stops its process for good at prepare (after preparing) or at commit (before committing). */
    static class Gate implements XAResource
    {
        final XAResource xa;
        final String stopAt;

        Gate(XAResource xa, String stopAt) { this.xa = xa; this.stopAt = stopAt; }

        void stop(String at)
        {
            if (at.equals(stopAt))
                Runtime.getRuntime().halt(1);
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

    static String url(int i)
    {
        return "jdbc:h2:" + new File(dir, "db" + i).getPath();
    }

    static int rows(int i) throws Exception
    {
        try (Connection c = DriverManager.getConnection(url(i))) {
            ResultSet rs = c.createStatement().executeQuery("select count(*) from t where id = 1");
            rs.next();
            return rs.getInt(1);
        }
    }

    static int inDoubt(int i) throws Exception
    {
        org.h2.jdbcx.JdbcDataSource ds = new org.h2.jdbcx.JdbcDataSource();
        ds.setURL(url(i));
        XAConnection xc = ds.getXAConnection();
        try {
            return xc.getXAResource().recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN).length;
        } finally {
            xc.close();
        }
    }

    /** The service in a process of its own, started on the log under dir as a server starts it. */
    static void run(String mode) throws Exception
    {
        assertEquals(mode.equals("start") ? 0 : 1, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), RecoveryTest.class.getName(), mode).inheritIO().start().waitFor());
    }

    /** With "crash", a transaction inserting a row in each database stops at its first commit; with "prepare", at its first prepare. */
    public static void main(String[] args) throws Exception
    {
        Properties p = new Properties();
        p.put("com.ibm.CORBA.LocalHost", "localhost");
        p.put("com.ibm.CORBA.ListenerPort", "24100");
        Jts.init(EJSORB.init(p), "recovery", new File(dir, "tranlog").getPath());
        if (!args[0].equals("start")) {
            UserTransactionImpl ut = new UserTransactionImpl();
            ut.begin();
            for (int i = 0; i < 2; i++) {
                OracleXADataSource ds = new OracleXADataSource();
                ds.setURL(url(i));
                XAConnection xc = ds.getXAConnection("", "");
                JTSXA.getTransaction().enlistResource(new Gate(xc.getXAResource(), args[0].equals("crash") ? "commit" : "prepare"),
                    OraJTAXAResourceFactory.class.getName(), new OraJTAXAResourceInfo("", "", url(i)));
                // an earlier run's row is told apart
                PreparedStatement ps = xc.getConnection().prepareStatement("insert into t values(?)");
                ps.setInt(1, args[0].equals("crash") ? 1 : 2);
                ps.execute();
            }
            ut.commit();
        }
        System.exit(0);
    }

    /** Runs the earlier modes, then a crash at commit. */
    static void crash(String... earlier) throws Exception
    {
        dir.mkdirs();
        for (File f : dir.listFiles())
            if (f.isFile()) f.delete();
        new File(dir, "tranlog/tranlog1").delete();
        new File(dir, "tranlog/tranlog2").delete();
        for (int i = 0; i < 2; i++)
            try (Connection c = DriverManager.getConnection(url(i))) {
                c.createStatement().execute("create table t(id int)");
            }
        for (String mode : earlier)
            run(mode);
        run("crash");
        assertEquals(1, inDoubt(0));
        assertEquals(1 + earlier.length, inDoubt(1));
    }

    /** Each database has the crashed transaction's row; database 1, prepared first, keeps the undecided branches of earlier runs. */
    static void assertFinished(int undecided) throws Exception
    {
        for (int i = 0; i < 2; i++) {
            assertEquals(1, rows(i));
            assertEquals(i == 1 ? undecided : 0, inDoubt(i));
        }
        tranLogMirrored files = new tranLogMirrored(new String[] { new File(dir, "tranlog/tranlog1").getPath(),
            new File(dir, "tranlog/tranlog2").getPath() }, logFile.minimumSize);
        assertEquals(0, files.retrieve(files.getOwner("recovery")).length);
    }

    @Test
    void preparedBranchesAreCommittedByTheNextStart() throws Exception
    {
        crash();
        run("start");
        assertFinished(0);
    }

    @Test
    void branchLeftUndecidedByAnEarlierRunStaysInDoubt() throws Exception
    {
        crash("prepare");
        run("start");
        assertFinished(1);
    }

    @Test
    @Timeout(40)   // a start does not wait on the unreachable database
    void recordOfAnUnreachableBranchStaysForALaterStart() throws Exception
    {
        crash();
        // this process holds database 1, which the service then cannot open
        try (Connection c = DriverManager.getConnection(url(1))) {
            run("start");
        }
        assertEquals(1, rows(0));
        assertEquals(1, inDoubt(1));
        run("start");
        assertFinished(0);
    }
}
