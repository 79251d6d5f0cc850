/*
 * Runs a two-process distributed transaction. The JUnit process hosts the subordinate service and
 * a CORBA Worker servant, and each test starts a child JVM through this class's main as the
 * superior. The child begins a transaction, writes its own H2 database unless it runs in client
 * mode, and calls the Worker with a database name and a vote flag. The Worker enlists an H2 branch
 * and registers a synchronization that writes a second row and stores the final status in the
 * static outcomes table. start() must run first, because the child receives the Worker's reference
 * as its first argument. Tests then read the child's "result" line, wait for the child to exit,
 * and check row counts and outcomes.
 */
package com.ibm.ejs.jts.jts;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ejs.jts.jta.JTSXA;
import com.ibm.ejs.jts.jta.UserTransactionImpl;
import com.ibm.ejs.jts.jta.factory.OraJTAXAResourceFactory;
import com.ibm.ejs.jts.jta.factory.OraJTAXAResourceInfo;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceLogger;
import com.ibm.ejs.server.EJServer;
import com.ibm.ejs.sm.server.ManagedServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.Properties;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * A superior transaction service in a process of its own calls a worker
 * here, whose service becomes its subordinate; each side has an H2 branch.
 */
class DistributedTest
{
    /**
     * The child JVM inherits this working directory, so both processes resolve the same absolute
     * folder for their H2 files and logs.
     */
    static final File dir = new File("target/distributed-test").getAbsoluteFile();
    /**
     * Stringified reference to the Worker servant, set by start() and passed as the first argument
     * of every superior process.
     */
    static String worker;

    /**
     * Port 0 lets the ORB pick its listening port. Any other value fixes the server port, the
     * persistent server port and the server id, so a restarted process on the same port keeps the
     * same references. The empty-valued ORBInitializerClass property is the standard way to
     * register TransactionInterceptor as an initializer that runs during ORB.init.
     */
    static ORB orb(int port)
    {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
        p.put("org.omg.CORBA.ORBInitialHost", "localhost");
        p.put("com.sun.corba.ee.ORBServerHost", "localhost");
        p.put("org.omg.PortableInterceptor.ORBInitializerClass." + TransactionInterceptor.class.getName(), "");
        if (port != 0) {
            // the superior's references outlive its restart
            p.put("com.sun.corba.ee.ORBServerPort", "" + port);
            p.put("com.sun.corba.ee.POA.ORBPersistentServerPort", "" + port);
            p.put("org.omg.CORBA.ORBServerId", "7");
        }
        return ORB.init(new String[0], p);
    }

    /** Inserts a row in the database named by the call, voting rollback when asked. */
    static class Worker extends Servant implements InvokeHandler
    {
        public String[] _all_interfaces(POA poa, byte[] id) { return new String[] { "IDL:Worker:1.0" }; }

        /**
         * The operation name is not checked, so any request runs insert. The arguments are read as
         * a string and then a boolean, the same order main writes them. Any failure becomes CORBA
         * UNKNOWN, which makes the caller's _invoke throw.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
        {
            try {
                insert(in.read_string(), in.read_boolean());
            } catch (Exception e) {
                throw new org.omg.CORBA.UNKNOWN(e.toString());
            }
            // The reply carries no body, because insert returns nothing.
            return rh.createReply();
        }
    }

    /** The outcome each subordinate's synchronization was given, by database. */
    static final java.util.Hashtable outcomes = new java.util.Hashtable();

    /**
     * Each call opens its own XA connection on the named H2 file and adds two rows when the branch
     * commits: row 1 here and row 2 from before_completion.
     */
    static void insert(final String db, final boolean voteRollback) throws Exception
    {
        XAConnection xc = open(db);
        final XAResource xa = xc.getXAResource();
        // For a rollback vote the branch is wrapped in a Gate whose stop label is empty, so Gate
        // never halts the process. Its prepare rolls the H2 branch back first and then reports
        // XA_RBROLLBACK as the vote.
        XAResource branch = !voteRollback ? xa : new RecoveryTest.Gate(xa, "") {
            public int prepare(javax.transaction.xa.Xid x) throws XAException {
                xa.rollback(x);
                throw new XAException(XAException.XA_RBROLLBACK);
            }
        };
        // The resource is enlisted before the insert, so the statement runs inside the XA branch
        // of the transaction carried by this call.
        JTSXA.getTransaction().enlistResource(branch);
        final Connection c = xc.getConnection();
        c.createStatement().execute("insert into t values(1)");
        // before it prepares, the subordinate's synchronization still works in the branch
        Current.get_control().get_coordinator().register_synchronization(new org.omg.CosTransactions._SynchronizationImplBase() {
            public void before_completion() {
                try {
                    c.createStatement().execute("insert into t values(2)");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // The status is stored under this worker's database name, for example "c-sub", which
            // outcome() polls.
            public void after_completion(org.omg.CosTransactions.Status s) { outcomes.put(db, s); }
        });
    }

    /**
     * Completion reaches the subordinate asynchronously. This waits up to 100 polls of 100 ms,
     * about 10 s, and returns null if no status was ever recorded.
     */
    static Object outcome(String db) throws Exception
    {
        for (int i = 0; i < 100 && outcomes.get(db) == null; i++)
            Thread.sleep(100);
        return outcomes.get(db);
    }

    static XAConnection open(String db) throws Exception
    {
        org.h2.jdbcx.JdbcDataSource ds = new org.h2.jdbcx.JdbcDataSource();
        ds.setURL("jdbc:h2:" + new File(dir, db).getPath());
        return ds.getXAConnection();
    }

    /**
     * Counts every row. A committed subordinate therefore shows 2 (its insert plus the
     * synchronization's), and the superior shows 1.
     */
    static int rows(String db) throws Exception
    {
        try (Connection c = java.sql.DriverManager.getConnection("jdbc:h2:" + new File(dir, db).getPath())) {
            java.sql.ResultSet rs = c.createStatement().executeQuery("select count(*) from t");
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Dropping and recreating the table gives each test a database with no rows left from an
     * earlier run.
     */
    static void create(String db) throws Exception
    {
        try (Connection c = java.sql.DriverManager.getConnection("jdbc:h2:" + new File(dir, db).getPath())) {
            c.createStatement().execute("drop table if exists t");
            c.createStatement().execute("create table t(id int)");
        }
    }

    @BeforeAll
    static void start() throws Exception
    {
        dir.mkdirs();
        // Only plain files are deleted; directories under dir are left in place.
        for (File f : dir.listFiles())
            if (f.isFile()) f.delete();
        ORB orb = orb(0);
        // The static service is cleared before init and again in drop(), so no service object
        // carries over to or from other tests in this JVM.
        Jts.service = null;
        Jts.init(orb, "subordinate", new File(dir, "sublog").getPath());
        // the subordinate asks for the outcome every second
        Field f = Jts.service.getClass().getDeclaredField("eventRetransmitTimeouts");
        // The timeout lives in private fields of the service, so it is reached by reflection.
        // Renaming either field breaks start().
        f.setAccessible(true);
        Object timeouts = f.get(Jts.service);
        Field g = timeouts.getClass().getDeclaredField("prepareResponse");
        g.setAccessible(true);
        g.setInt(timeouts, 1000);
        POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        // Until its POA manager is activated, the root POA does not dispatch requests to the
        // Worker.
        root.the_POAManager().activate();
        worker = orb.object_to_string(root.servant_to_reference(new Worker()));
    }

    @AfterAll
    static void drop()
    {
        Jts.service = null;
    }

    /** Runs the superior with mode until it prints a line; returns the process and the line. */
    static Object[] superior(String name, String mode) throws Exception
    {
        // Starts the same java binary and classpath on this class's main with the arguments
        // worker, name and mode. Merging stderr into stdout lets a single reader see all of the
        // child's output.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), DistributedTest.class.getName(),
            worker, name, mode).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line, all = "";
        // Reading stops at the first line starting with "result ", and that line is returned. If
        // the stream ends without one, all the output read so far is returned, so a failed
        // assertion shows what the child printed.
        while ((line = r.readLine()) != null && !line.startsWith("result "))
            all += line + "\n";
        return new Object[] { p, line == null ? all : line };
    }

    /** The superior: begins, inserts, calls the worker, commits; or recovers; or is a started server. */
    public static void main(String[] args) throws Exception
    {
        // args[0] is the Worker reference, args[1] the database and service name, args[2] the
        // mode.
        String name = args[1], mode = args[2];
        // Server mode does not call Jts.init. It writes a properties file, runs EJServer on a
        // background thread, and waits until the server has a root context. The later use of
        // Jts.orb relies on the started server having set up the service.
        if (mode.equals("server")) {
            final File f = new File(dir, name + ".properties");
            FileWriter w = new FileWriter(f);
            w.write("name=IBMCosNamingService\nbootstrapPort=9187\ndbDriver=org.h2.Driver\n"
                + "dbUrl=jdbc:h2:mem:ns;DB_CLOSE_DELAY=-1\ndbUser=sa\ncontainers=c1\n");
            w.close();
            new Thread() {
                public void run() { EJServer.main(new String[] { "-file", f.getPath() }); }
            }.start();
            while (ManagedServer.getInstance() == null || ManagedServer.getInstance().getRootContext() == null)
                Thread.sleep(100);
        } else
            Jts.init(orb(23000 + Math.abs(name.hashCode() % 1000)), name, new File(dir, name + "log").getPath());
        // Waits up to about 10 s for this side's row to appear and prints the result line. It then
        // sleeps 60 s so its ORB keeps answering the subordinate until the test destroys the
        // process.
        if (mode.equals("recover")) {
            // the replay commits this side's branch in the background
            for (int i = 0; i < 100 && rows(name) == 0; i++)
                Thread.sleep(100);
            System.out.println("result recovered");
            Thread.sleep(60000);
            return;
        }
        UserTransactionImpl ut = new UserTransactionImpl();
        ut.begin();
        if (mode.equals("client")) {
            // no resource here, and the thread that takes the last prepare reply queues the
            // outcome and hands it on late; the process's end is on the thread TrComm
            Tr.setTraceSpec("com.ibm.ejs.jts.tran.TrMsg=entry");
            Tr.addTraceEventListener(new TraceLogger(System.out) {
                public void traceEvent(String line) {
                    String thread = Thread.currentThread().getName();
                    // Only entries into SendLater or execute on threads other than main and TrComm
                    // are delayed by a second, which lets the process end before such a thread
                    // hands the outcome on.
                    if ((line.contains("> trmsg.SendLater") || line.contains("> trmsg.execute"))
                        && !thread.equals("main") && !thread.equals("TrComm"))
                        try { Thread.sleep(1000); } catch (InterruptedException e) { }
                }
            });
        } else {
            XAConnection xc = open(name);
            XAResource xa = xc.getXAResource();
            // In crash mode the overridden stop prints "result stopped" before halting, so
            // superior() sees a result line. halt skips shutdown hooks, so the process ends with
            // its branch prepared and not committed. The factory class name and the info holding
            // this H2 URL are passed to the service along with the resource.
            JTSXA.getTransaction().enlistResource(mode.equals("crash") ? new RecoveryTest.Gate(xa, "commit") {
                void stop(String at) { if (at.equals(stopAt)) { System.out.println("result stopped"); Runtime.getRuntime().halt(1); } }
            } : xa, OraJTAXAResourceFactory.class.getName(), new OraJTAXAResourceInfo("", "", "jdbc:h2:" + new File(dir, name).getPath()));
            xc.getConnection().createStatement().execute("insert into t values(1)");
        }
        ObjectImpl w = (ObjectImpl) Jts.orb.string_to_object(args[0]);
        // Passing true means a reply is expected. The arguments are written as a string and then a
        // boolean, matching what Worker reads. Only vote mode asks the worker to vote rollback.
        OutputStream out = w._request("insert", true);
        out.write_string(name + "-sub");
        out.write_boolean(mode.equals("vote"));
        try {
            w._invoke(out);
            // After rolling back, an exception is thrown so that the catch below prints "result
            // rolledback".
            if (mode.equals("rollback")) {
                ut.rollback();
                throw new Exception("rolled back by the superior");
            }
            ut.commit();
            System.out.println("result committed");
        } catch (Exception e) {
            System.out.println("result rolledback " + e);
        }
        // Exits explicitly, so ORB threads that are still running do not keep the child alive.
        System.exit(0);
    }

    @Test
    void joinedTransactionCommitsOnBoth() throws Exception
    {
        create("c"); create("c-sub");
        Object[] s = superior("c", "commit");
        assertEquals("result committed", s[1]);
        ((Process) s[0]).waitFor();
        assertEquals(1, rows("c"));
        // Two rows: the worker's insert and the row written in before_completion.
        assertEquals(2, rows("c-sub"));
        assertEquals(org.omg.CosTransactions.Status.StatusCommitted, outcome("c-sub"));
    }

    @Test
    void clientThatEndsRightAfterItsCommitLeavesTheSubordinateCommitted() throws Exception
    {
        create("e-sub");
        // Client mode enlists no resource of its own, so only the subordinate's database is
        // created and checked.
        Object[] s = superior("e", "client");
        assertEquals("result committed", s[1]);
        ((Process) s[0]).waitFor();
        assertEquals(org.omg.CosTransactions.Status.StatusCommitted, outcome("e-sub"));
        assertEquals(2, rows("e-sub"));
    }

    @Test
    void startedServerCarriesItsTransactionToTheCallee() throws Exception
    {
        create("s"); create("s-sub");
        Object[] s = superior("s", "server");
        assertEquals("result committed", s[1]);
        ((Process) s[0]).waitFor();
        assertEquals(1, rows("s"));
        assertEquals(2, rows("s-sub"));
    }

    @Test
    void subordinateVoteRollsBackBoth() throws Exception
    {
        create("v"); create("v-sub");
        // Both databases end empty, including the synchronization's row, because that row was
        // written in the branch that voted rollback.
        Object[] s = superior("v", "vote");
        assertTrue(((String) s[1]).startsWith("result rolledback"), (String) s[1]);
        ((Process) s[0]).waitFor();
        assertEquals(0, rows("v"));
        assertEquals(0, rows("v-sub"));
        assertEquals(org.omg.CosTransactions.Status.StatusRolledBack, outcome("v-sub"));
    }

    @Test
    void superiorRollbackReachesTheSubordinate() throws Exception
    {
        create("b"); create("b-sub");
        Object[] s = superior("b", "rollback");
        assertTrue(((String) s[1]).startsWith("result rolledback"), (String) s[1]);
        // the superior ends right after its rollback
        ((Process) s[0]).waitFor();
        assertEquals(org.omg.CosTransactions.Status.StatusRolledBack, outcome("b-sub"));
        assertEquals(0, rows("b-sub"));
    }

    @Test
    void subordinateAsksRestartedSuperior() throws Exception
    {
        create("r"); create("r-sub");
        Object[] s = superior("r", "crash");
        assertEquals("result stopped", s[1]);
        ((Process) s[0]).waitFor();
        // The superior halted at its commit, and nothing has yet committed on the subordinate.
        assertEquals(0, rows("r-sub"));
        // The same name gives the same port, server id and log, so the restarted superior replays
        // its decision and can answer the subordinate.
        Object[] restarted = superior("r", "recover");
        assertEquals("result recovered", restarted[1]);
        // Waits up to about 10 s for the subordinate, which asks again every second, to learn the
        // outcome and commit. The recovery process is then destroyed, since it would otherwise
        // sleep for a minute.
        for (int i = 0; i < 100 && rows("r-sub") == 0; i++)
            Thread.sleep(100);
        ((Process) restarted[0]).destroy();
        ((Process) restarted[0]).waitFor();
        assertEquals(2, rows("r-sub"));
        assertEquals(1, rows("r"));
    }
}
