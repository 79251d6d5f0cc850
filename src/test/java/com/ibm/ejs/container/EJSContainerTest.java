/*
 * Runs EJSContainer end to end in one JVM against the example beans. start() brings up an ORB and
 * the transaction service once, clears the ACCOUNT and PRODUCT tables, creates an entities
 * container and a sessions container with different cache limits, and deploys account, product and
 * counter homes from descriptors built in code; all tests share this static state. Tests cover a
 * stateful bean through passivation, bean-managed and container-managed entities checked straight
 * against the tables, performance counters, two callers on one key, a store that fails at commit,
 * IIOP access by object key, and the outcome of each transaction attribute. The pooled account
 * home is deployed lazily once and shared by the two tests that use it.
 */
package com.ibm.ejs.container;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ejs.container.passivator.EJSPassivator;
import com.ibm.ejs.container.tran.TransactionControlImpl;
import com.ibm.ejs.dbm.jdbcext.ConnectionManager;
import com.ibm.ejs.dbm.jdbcext.ConnectionSync;
import com.ibm.ejs.dbm.jdbcext.DataSourceImpl;
import com.ibm.ejs.dbm.jdbcext.PoolSpec;
import com.ibm.ejs.jts.jts.Jts;
import com.ibm.ejs.oa.EJSORB;
import com.ibm.ejs.perf.client.PerfStatInfo;
import com.ibm.ejs.perf.client.StatInfo;
import com.ibm.ejs.perf.epm.Epm;
import com.ibm.ejs.persistence.EJSJDBCPersister;
import com.ibm.ejs.persistence.EJSPersister;
import com.ibm.ejs.ras.TraceLogger;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.util.PortableDeploymentDescriptor;
import com.ibm.ejs.util.tran.SyncDriverFactory;
import com.ibm.ejs.util.tran.TxSync;

import example.*;

import java.io.File;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.ejb.ObjectNotFoundException;
import javax.ejb.deployment.ControlDescriptor;
import javax.ejb.deployment.DeploymentDescriptor;
import javax.ejb.deployment.EntityDescriptor;
import javax.ejb.deployment.SessionDescriptor;
import javax.naming.CompositeName;
import javax.rmi.PortableRemoteObject;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CosTransactions.Current;
import org.omg.CosTransactions.Status;

class EJSContainerTest {
    static com.ibm.CORBA.iiop.ORB orb;
    static Current cur;
    static EJSContainer entities, sessions;
    static TransactionControlImpl tci;
    static EJSHome accounts, products, counters;
    static File passDir;

    static EJSContainer container(String name, int soft, int hard) throws Exception {
        EJSContainer c = new EJSContainer();
        // Each container gets its own transaction control on the shared Current; name, soft and
        // hard vary, and passivated beans are written under passDir.
        TransactionControlImpl t = new TransactionControlImpl(cur, c, new SyncDriverFactory(cur), 120, 60000);
        c.initialize(new EJSContainerConfigData(orb, t, null, name, 100, soft, hard, 100, passDir.getPath()));
        return c;
    }

    static BeanMetaData bmd(DeploymentDescriptor dd, String bean, String name, EJSPersister p) throws Exception {
        // Class names come from the bean name: "Account" gives example.AccountBean,
        // example.AccountHome and example.Account; entities are keyed by String, and a single
        // control descriptor asks for TX_REQUIRED at repeatable read.
        String pkg = "example.";
        dd.setEnterpriseBeanClassName(pkg + bean + "Bean");
        dd.setHomeInterfaceClassName(pkg + bean + "Home");
        dd.setRemoteInterfaceClassName(pkg + bean);
        dd.setBeanHomeName(new CompositeName(name));
        if (dd instanceof EntityDescriptor)
            ((EntityDescriptor) dd).setPrimaryKeyClassName("java.lang.String");
        ControlDescriptor cd = new ControlDescriptor();
        cd.setTransactionAttribute(ControlDescriptor.TX_REQUIRED);
        cd.setIsolationLevel(Connection.TRANSACTION_REPEATABLE_READ);
        dd.setControlDescriptor(new ControlDescriptor[] { cd });
        ClassLoader cl = EJSContainerTest.class.getClassLoader();
        BeanMetaData md = new BeanMetaData(new PortableDeploymentDescriptor(dd, cl), cl, p, false, null, 0, 10, false);
        // Puts ds in the bean environment under "dataSource", so beans that look it up use the
        // test database.
        md.envProps.put("dataSource", ds);
        return md;
    }

    static final com.ibm.db2.jdbc.app.stdext.javax.sql.DataSource ds = new com.ibm.db2.jdbc.app.stdext.javax.sql.DataSource() {
        public Connection getConnection() throws java.sql.SQLException { return getConnection("sa", ""); }
        // Every connection goes through DriverManager to AccountBean.URL; the no-argument form
        // uses user sa with an empty password.
        public Connection getConnection(String u, String pw) throws java.sql.SQLException {
            return DriverManager.getConnection(AccountBean.URL, u, pw);
        }
    };

    /**
     * Renders each row as first column = second column, e.g. "[a1=100, a2=50]"; failures are
     * rethrown unchecked so it can be used inside assertions.
     */
    static Object rows(String sql) {
        try (Connection c = DriverManager.getConnection(AccountBean.URL, "sa", "")) {
            java.sql.ResultSet rs = c.createStatement().executeQuery(sql);
            Vector v = new Vector();
            while (rs.next())
                v.add(rs.getString(1) + "=" + rs.getInt(2));
            return v.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Properties p = new Properties();
        p.put("com.ibm.CORBA.LocalHost", "localhost");
        p.put("com.ibm.CORBA.BootstrapHost", "localhost");
        p.put("com.ibm.CORBA.ListenerPort", "0");
        orb = EJSORB.init(p);
        cur = Jts.init(orb);
        passDir = java.nio.file.Files.createTempDirectory("passivation").toFile();
        // Empties both tables before any home is deployed, so the row checks start from nothing.
        try (Connection c = DriverManager.getConnection(AccountBean.URL, "sa", "")) {
            c.createStatement().execute("DELETE FROM ACCOUNT");
            c.createStatement().execute("DELETE FROM PRODUCT");
        }
        entities = container("entities", 50, 100);
        // A soft limit of 0 puts any cached stateful bean over the limit, which is what lets the
        // sweep passivate the counters in the stateful tests.
        sessions = container("sessions", 0, 10);
        // Kept as the implementation class so run() can call preInvoke and postInvoke directly.
        tci = (TransactionControlImpl) entities.getTransactionControl();
        accounts = entities.deploy(bmd(new EntityDescriptor(), "Account", "AccountHome", null));
        EntityDescriptor pd = new EntityDescriptor();
        // The container-managed fields match ProductBean's public id and qty.
        pd.setContainerManagedFields(new String[] { "id", "qty" });
        BeanMetaData pmd = bmd(pd, "Product", "ProductHome", null);
        // bmd fills in the descriptor's class names, home name and control descriptor; the
        // deployed metadata is then built again around the same descriptor with the JDBC
        // persister, which is given the data source first.
        EJSJDBCPersister persister = new EJSJDBCPersisterProductBean();
        persister.initialize(ds, "sa", "", null);
        products = entities.deploy(new BeanMetaData(new PortableDeploymentDescriptor(pd, EJSContainerTest.class.getClassLoader()),
                                   EJSContainerTest.class.getClassLoader(), persister, false, null, 0, 10, false));
        SessionDescriptor sd = new SessionDescriptor();
        sd.setStateManagementType(SessionDescriptor.STATEFUL_SESSION);
        counters = sessions.deploy(bmd(sd, "Counter", "CounterHome", null));
    }

    @Test
    void statefulBeanIsCreatedCalledPassivatedActivatedAndRemoved() throws Exception {
        CounterHome home = (CounterHome) counters.getWrapper();
        Counter a = home.create(10);
        assertEquals(15, a.add(5));
        Thread.sleep(500);   // above the soft limit, the sweep passivates the idle bean
        assertTrue(CounterBean.passivations > 0);
        assertTrue(passDir.list().length > 0);
        // The reactivated bean still holds 15, so adding 1 gives 16.
        assertEquals(16, a.add(1));
        assertTrue(CounterBean.activations > 0);
        a.remove();
        assertThrows(NoSuchObjectException.class, () -> a.add(1));
    }

    /**
     * Reads an Epm counter by its dotted name as an int.
     */
    static int count(String name) {
        return ((com.ibm.ejs.perf.client.PerfInt) Epm.getValue(name)).valueInt();
    }

    @Test
    void beanPerformanceDataCountsTheCallsOfItsHome() throws Exception {
        BeanMetaData md = bmd(new EntityDescriptor(), "Account", "PerfAccountHome", null);
        // Counter names follow ejsResources.ejbContainers.<container>.beans.<bean
        // class>.<counter>, with the container name "perf" given here.
        BeanPerformanceData pd = new BeanPerformanceData(md, "perf");
        AccountHome home = (AccountHome) container("perf", 50, 100).deploy(md, pd).getWrapper();
        Account a = home.create("pf1", 10);
        a.deposit(5);
        assertEquals(15, a.getBalance());
        a.remove();
        String bean = "ejsResources.ejbContainers.perf.beans." + AccountBean.class.getName() + ".";
        assertEquals(1, count(bean + "creates"));
        assertEquals(1, count(bean + "removes"));
        // deposit and getBalance count as method calls; create and remove have counters of their
        // own.
        assertEquals(2, count(bean + "methodCalls"));
        assertEquals(1, count("ejsResources.ejbContainers.perf.entityBeanCreates"));
        StatInfo rt = ((PerfStatInfo) Epm.getValue(bean + "methodRt")).valueStatInfo();
        assertEquals(2, rt.count());
        assertTrue(rt.mean() < 5, "seconds per call " + rt.mean());
        // level 0 removes the loads too
        pd.setEpmLevel(0);
        assertNull(Epm.getInfo(bean + "creates"));
        assertNull(Epm.getInfo(bean + "methodLoad"));
    }

    @Test
    void statefulPerformanceDataCountsActivationsAndCalls() throws Exception {
        SessionDescriptor sd = new SessionDescriptor();
        sd.setStateManagementType(SessionDescriptor.STATEFUL_SESSION);
        BeanMetaData md = bmd(sd, "Counter", "PerfCounterHome", null);
        BeanPerformanceData pd = new BeanPerformanceData(md, "sperf");
        // A new container with soft limit 0, so the sleep lets the sweep passivate the bean and
        // the second add activates it once.
        Counter c = ((CounterHome) container("sperf", 0, 10).deploy(md, pd).getWrapper()).create(0);
        c.add(1);
        Thread.sleep(500);   // passivated by the sweep
        c.add(1);
        String bean = "ejsResources.ejbContainers.sperf.beans." + CounterBean.class.getName() + ".";
        assertEquals(1, count(bean + "activations"));
        assertEquals(2, count(bean + "methodCalls"));
    }

    @Test
    void passivatedStateIsReadOnlyOnce() throws Exception {
        // Passivation writes the bean's state and the first activation consumes it, so a second
        // activation finds nothing and throws.
        StatefulBeanO bo = (StatefulBeanO) counters.createBeanO();
        EJSPassivator p = sessions.getPassivator();
        p.passivate(bo);
        p.activate(bo);
        assertThrows(NoSuchObjectException.class, () -> p.activate(bo));
    }

    @Test
    void bmpEntityIsCreatedFoundChangedAndRemoved() throws Exception {
        AccountHome home = (AccountHome) accounts.getWrapper();
        home.create("a1", 100);
        home.create("a2", 50);
        assertEquals("[a1=100, a2=50]", rows("SELECT * FROM ACCOUNT ORDER BY ID"));
        Account a1 = home.findByPrimaryKey("a1");
        assertEquals(100, a1.getBalance());
        // Only a1 has a balance of at least 60, so the enumeration yields one account.
        Enumeration e = home.findByMinBalance(60);
        assertEquals(100, ((Account) e.nextElement()).getBalance());
        assertFalse(e.hasMoreElements());
        a1.deposit(25);
        assertEquals("[a1=125, a2=50]", rows("SELECT * FROM ACCOUNT ORDER BY ID"));
        // a system exception rolls back the method's transaction: nothing is stored
        assertThrows(RemoteException.class, () -> a1.deposit(-10));
        // The failed deposit of -10 is not stored, so the balance stays 125.
        assertEquals(125, a1.getBalance());
        a1.remove();
        home.remove("a2");
        assertEquals("[]", rows("SELECT * FROM ACCOUNT"));
        assertThrows(ObjectNotFoundException.class, () -> home.findByPrimaryKey("a1"));
    }

    @Test
    void cmpEntityIsCreatedFoundChangedAndRemoved() throws Exception {
        ProductHome home = (ProductHome) products.getWrapper();
        home.create("p1", 3);
        assertEquals("[p1=3]", rows("SELECT * FROM PRODUCT"));
        // a failed create leaves the key's lock free
        assertThrows(RemoteException.class, () -> home.create("p1", 4));
        // Runs preemptively with a timeout, so a key lock left behind by the failed create fails
        // the test instead of hanging it.
        Product p = assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> home.findByPrimaryKey("p1"));
        p.setQty(7);
        assertEquals("[p1=7]", rows("SELECT * FROM PRODUCT"));
        // A new find loads the stored quantity, 7.
        assertEquals(7, home.findByPrimaryKey("p1").getQty());
        p.remove();
        assertEquals("[]", rows("SELECT * FROM PRODUCT"));
        assertThrows(ObjectNotFoundException.class, () -> home.findByPrimaryKey("p1"));
    }

    /**
     * Read by the pooled data source on each connection request; while true, every request fails.
     */
    static boolean storeFails;
    static AccountHome pooledAccounts;

    // the account home on a pool of the container's own, as the server deploys it
    static synchronized AccountHome pooledAccounts() throws Exception {
        if (pooledAccounts != null)
            return pooledAccounts;
        // The connection manager gets a sync driver factory on the shared Current before the pool
        // is created.
        ConnectionManager.setSyncDriverFactory(new SyncDriverFactory(cur));
        BeanMetaData md = bmd(new EntityDescriptor(), "Account", "PooledAccountHome", null);
        DataSourceImpl pool = new DataSourceImpl("pooled", "jdbc:h2:./target/example;AUTO_SERVER=TRUE", "sa", "", new PoolSpec(0, 10, 0, 0, 0));
        md.envProps.put("dataSource", new com.ibm.db2.jdbc.app.stdext.javax.sql.DataSource() {
            public Connection getConnection() throws java.sql.SQLException {
                if (storeFails)
                    throw new java.sql.SQLException("store fails");
                return pool.getConnection();
            }
            // User and password are ignored; both forms go through the same check and pool.
            public Connection getConnection(String u, String pw) throws java.sql.SQLException { return getConnection(); }
        });
        // Cached in a static field, so the pool and the deployment under PooledAccountHome are
        // created only once.
        return pooledAccounts = (AccountHome) entities.deploy(md).getWrapper();
    }

    @Test
    void twoCallersOfOneEntityAreServedOneAfterTheOther() throws Exception {
        AccountHome home = pooledAccounts();
        // Two threads each deposit 1 ten times into c1, so 20 is reached only if the calls run one
        // after the other and each load sees the previous commit.
        home.create("c1", 0);
        // each connection commits late, so a bean handed on before it would load stale data
        Tr.setTraceSpec(ConnectionSync.class.getName() + "=entry");
        Tr.addTraceEventListener(new TraceLogger(System.out) {
            public void traceEvent(String line) {
                // Delays every afterCompletion of a ConnectionSync by 50 ms.
                if (line.contains("ConnectionSync > afterCompletion"))
                    try { Thread.sleep(50); } catch (InterruptedException e) { }
            }
        });
        Thread[] callers = new Thread[2];
        // A Vector, since both threads may add to it; comparing its text with "[]" prints any
        // exception on failure.
        Vector failures = new Vector();
        for (int t = 0; t < callers.length; t++) {
            callers[t] = new Thread(() -> {
                try {
                    Account a = home.findByPrimaryKey("c1");
                    for (int i = 0; i < 10; i++)
                        a.deposit(1);
                } catch (Exception ex) {
                    failures.add(ex);
                }
            });
            callers[t].start();
        }
        for (int t = 0; t < callers.length; t++)
            callers[t].join(20000);
        // Turns tracing off again so later tests are not slowed by the delay.
        Tr.setTraceSpec("");
        assertEquals("[]", failures.toString());
        assertEquals(20, assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> home.findByPrimaryKey("c1").getBalance()));
    }

    @Test
    void storeThatFailsAtCommitLeavesTheKeyUsable() throws Exception {
        AccountHome home = pooledAccounts();
        Account a = home.create("c2", 100);
        // The deposit joins this transaction, so its store runs at commit, when storeFails makes
        // the connection request fail and the commit rolls back.
        cur.begin();
        a.deposit(5);
        storeFails = true;
        try {
            assertThrows(org.omg.CORBA.TRANSACTION_ROLLEDBACK.class, () -> cur.commit(false));
        } finally {
            // Reset in finally, so the shared pooled home can connect again in other tests.
            storeFails = false;
        }
        // 100 within the timeout shows the deposit was rolled back and the key's lock released.
        assertEquals(100, assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> a.getBalance()));
    }

    @Test
    void homeIsReachedOverIiopThroughItsObjectKey() throws Exception {
        CounterHome local = (CounterHome) counters.getWrapper();
        // The reference is taken from the wrapper's stub before the wrapper is unregistered.
        String ior = orb.object_to_string((org.omg.CORBA.Object) PortableRemoteObject.toStub(local));
        // the wrapper leaves the adapter, so the request must come back through keyToObject
        sessions.wrapperManager.unregister((EJSWrapper) local);
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBInitialHost", "localhost");
        // A separate client ORB, so the request really arrives over IIOP.
        org.omg.CORBA.ORB client = org.omg.CORBA.ORB.init(new String[0], p);
        CounterHome home = (CounterHome) PortableRemoteObject.narrow(client.string_to_object(ior), CounterHome.class);
        Counter c = home.create(1);
        assertEquals(3, c.add(2));
        c.remove();
    }

    // a remove that ejbRemove refuses leaves the bean's earlier changes to be stored
    @Test
    void refusedRemoveKeepsTheChangesToStore() throws Exception {
        boolean[] stored = { false };
        // A bean-managed bean object around a bean whose ejbRemove always refuses and whose
        // ejbStore records that it ran; state and dirty are set by hand as in the middle of a call
        // that changed the bean.
        EntityBeanO b = new BeanManagedBeanO(entities, new javax.ejb.EntityBean() {
            public void ejbRemove() throws javax.ejb.RemoveException { throw new javax.ejb.RemoveException("kept"); }
            public void ejbStore() { stored[0] = true; }
            public void setEntityContext(javax.ejb.EntityContext c) { }
            public void unsetEntityContext() { }
            public void ejbActivate() { }
            public void ejbPassivate() { }
            public void ejbLoad() { }
        }, accounts);
        b.beanId = new BeanId(accounts, "refused", false);
        b.state = EntityBeanO.IN_METHOD;
        b.dirty = true;
        cur.begin();
        try {
            assertThrows(javax.ejb.RemoveException.class, b::remove);
        } finally {
            // The transaction is only a context for remove and is rolled back afterwards.
            cur.rollback();
        }
        b.state = EntityBeanO.ACTIVE;
        // Back in ACTIVE, store must still call ejbStore, which shows the refused remove kept the
        // dirty flag.
        b.store();
        assertTrue(stored[0]);
    }

    @Test
    void activateLocksTheIdItIsGiven() throws Exception {
        BeanO b = accounts.createBeanO();
        assertDoesNotThrow(() -> b.activate(new BeanId(accounts, "x", false), 0));
    }

    @Test
    void unregisterHomeMatchesTheHomeObject() throws Exception {
        BeanId id = new BeanId(products, "w", false);
        // Creates and registers a wrapper for the id.
        products.getWrapper(id);
        // The name matches nothing, so the wrapper is removed only because the home object
        // matches.
        entities.wrapperManager.unregisterHome("no such name", products);
        assertNull(entities.wrapperManager.getWrapperNoCreate(id));
    }

    // attribute, caller transaction, system exception: the outcome of the call's transaction
    String run(int attr, boolean caller, boolean sys) throws Exception {
        String callerName = null;
        if (caller) {
            cur.begin();
            callerName = cur.get_transaction_name();
        }
        final String[] out = { "none" };
        EJSDeployedSupport s = new EJSDeployedSupport();
        try {
            ContainerTx ctx = tci.preInvoke(null, attr, Connection.TRANSACTION_REPEATABLE_READ, s);
            s.setCurrentTx(ctx);
            // The participant is added only to a transaction other than the caller's, because the
            // caller's one is always rolled back below and would hide the container's outcome.
            if (!caller || !callerName.equals(cur.get_transaction_name()))
                ctx.getDriver().addParticipant(new TxSync() {
                    public void beforeCompletion() { }
                    public void beforeCompletionFinally() { }
                    public void afterCompletion(boolean committed, Object tx) { out[0] = committed ? "commit" : "rollback"; }
                });
        } catch (TransactionRequiredException ex) {
            return "required";
        }
        if (sys) {
            try {
                // Records the system exception on the call; a RemoteException it throws is ignored
                // because the outcome is read from postInvoke.
                s.setUncheckedException(new RuntimeException());
            } catch (RemoteException ex) {
            }
        }
        try {
            tci.postInvoke(null, attr, s);
        } catch (TransactionRolledbackException ex) {
            out[0] += "+TRB";
        }
        if (caller) {
            if (!callerName.equals(cur.get_transaction_name()))
                out[0] += "/lost";
            if (cur.get_status() == Status.StatusMarkedRollback)
                out[0] += "/marked";
            // Rolls the caller's transaction back so the next run starts with no transaction.
            cur.rollback();
        }
        return out[0];
    }

    @Test
    void transactionAttributesFollowTheTable() throws Exception {
        // Rows are indexed by attribute value, row 1 is skipped; columns are no caller, no caller
        // with a system exception, caller, caller with a system exception. For example, Required
        // with a caller and a system exception runs in the caller's transaction, so no outcome of
        // its own is seen, postInvoke throws, and the caller is marked: "none+TRB/marked".
        String[][] table = {
            { "commit", "rollback", "commit", "rollback" },                  // NotSupported: local tx
            null,
            { "commit", "rollback", "none", "none+TRB/marked" },             // Required
            { "commit", "rollback", "none", "none+TRB/marked" },             // Supports: local tx
            { "commit", "rollback", "commit", "rollback" },                  // RequiresNew
            { "required", "required", "none", "none+TRB/marked" },           // Mandatory
        };
        for (int attr = 0; attr < table.length; attr++) {
            if (table[attr] == null)
                continue;
            String[] got = { run(attr, false, false), run(attr, false, true), run(attr, true, false), run(attr, true, true) };
            assertArrayEquals(table[attr], got, "attribute " + attr);
        }
    }
}
