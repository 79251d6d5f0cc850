package com.ibm.ejs.sm.server;

import com.ibm.db2.jdbc.app.stdext.javax.sql.DataSource;
import com.ibm.ejs.EJSException;
import com.ibm.ejs.dbm.jdbcext.ConnectionManager;
import com.ibm.ejs.dbm.jdbcext.DataSourceImpl;
import com.ibm.ejs.dbm.jdbcext.PoolSpec;
import com.ibm.ejs.jts.jta.UserTransactionImpl;
import com.ibm.ejs.jts.jts.Jts;
import com.ibm.ejs.jts.jts.TransactionInterceptor;
import com.ibm.ejs.ns.CosNaming.NameServer;
import com.ibm.ejs.oa.EJSORB;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.agent.AdminAgent;
import com.ibm.ejs.sm.beans.RepositoryHomeImpl;
import com.ibm.ejs.sm.beans.SecurityHomeImpl;
import com.ibm.ejs.util.jar.EJBJarManager;
import com.ibm.ejs.util.tran.SyncDriverFactory;

import com.sun.corba.ee.impl.javax.rmi.CORBA.Util;

import java.io.FileInputStream;
import java.util.Properties;

import javax.naming.Context;

import org.omg.CORBA.ORB;

/**
 * The runtime of a server process: trace, jar files, ORB, naming and
 * transactions, and the agent that starts and stops its active objects.
 */
public abstract class ManagedServer
{
    private static final TraceComponent tc = Tr.register(ManagedServer.class);

    // the name under which the name server binds the UserTransaction
    public static final String USER_TX_NAME = "UserTransaction";

    private static final String PRINCIPAL_NAME = "com.ibm.CORBA.principalName";

    // the server of this process
    private static ManagedServer instance;

    protected String[] args;
    private ORB orb;
    private Context rootContext;
    private org.omg.CosTransactions.Current txService;
    private AdminAgent adminAgent;

    protected ManagedServer(String[] args)
    {
        this.args = args;
        instance = this;
    }

    public static ManagedServer getInstance()
    {
        return instance;
    }

    public abstract void start() throws EJSException;

    public abstract void shutdown(int interval) throws EJSException;

    // a single server keeps the repository homes under their own names
    public String qualifyRepositoryHomeName(String homeName)
    {
        return homeName;
    }

    /**
     * Bring up, in order: trace, the jar manager, the ORB on localhost at
     * the bootstrap port, naming (this process hosts the name server or
     * reaches it through JNDI), the transaction service, the security homes
     * from the security file, and the agent.
     */
    protected void initializeRuntime(RuntimeConfig rc) throws Exception
    {
        Tr.setLogFile(rc.getLogFileSpec());
        Tr.setTraceSpec(rc.getTraceSpec());
        Tr.entry(tc, "initializeRuntime", rc.getServerName());

        if (EJBJarManager.get() == null) {
            EJBJarManager.initialize(true);
        }
        // the ORB finds the beans' interfaces, for their stubs, through the jar class loader
        Thread.currentThread().setContextClassLoader(EJBJarManager.get().getClassLoader());

        // the credentials stub turns references into strings through the singleton
        if (System.getProperty("org.omg.CORBA.ORBSingletonClass") == null) {
            System.setProperty("org.omg.CORBA.ORBSingletonClass", "com.ibm.CORBA.iiop.ORBSingleton");
        }
        Properties security = new Properties();
        if (rc.getSecurityFile() != null) {
            FileInputStream in = new FileInputStream(rc.getSecurityFile());
            try {
                security.load(in);
            } finally {
                in.close();
            }
        }
        Properties p = new Properties();
        p.put("com.ibm.CORBA.LocalHost", "localhost");
        p.put("com.ibm.CORBA.BootstrapHost", "localhost");
        p.put("com.ibm.CORBA.ListenerPort", String.valueOf(rc.getListenerPort()));
        p.put("com.ibm.CORBA.BootstrapPort", String.valueOf(rc.getBootstrapPort()));
        // the server's own identity, which the security collaborators read from the ORB
        if (security.getProperty(PRINCIPAL_NAME) != null) {
            p.put(PRINCIPAL_NAME, security.getProperty(PRINCIPAL_NAME));
        }
        // a call to another server carries its transaction, and a call from one joins it here
        p.put("org.omg.PortableInterceptor.ORBInitializerClass." + TransactionInterceptor.class.getName(), "");
        orb = EJSORB.init(p);

        // the transaction service, logging under its directory and recovering at
        // start; the containers' transaction control runs on its Current
        txService = Jts.init(orb, rc.getServerName(), rc.getTranLogDirectory());
        // pooled connections, the name server's too, join the transactions of this service
        ConnectionManager.setSyncDriverFactory(new SyncDriverFactory(txService));

        // the name server's database, through a connection pool
        DataSource ds = null;
        if (rc.getIsNameServer()) {
            ds = new DataSourceImpl("nameServer", rc.getNameServerDbUrl(), rc.getDbUser(),
                                    rc.getDbPassword(), new PoolSpec(0, 10, 0, 0, 0));
        }
        rootContext = NameServer.init(orb, rc.getIsNameServer(), ds, rc.getNameServerDbSchema(), true);
        // init has logged why it has no root context; homes exported now would outlive the stop
        if (rootContext == null) {
            throw new EJSException("Cannot reach the name service on port " + rc.getBootstrapPort());
        }
        // the repository homes the performance clients look up
        RepositoryHomeImpl.bind(rootContext);
        // the security homes a container's security collaborator sets itself up from;
        // with security on, this process logs in here, before any container starts
        SecurityHomeImpl.bind(rootContext, security);

        adminAgent = new AdminAgent(this);
        Tr.exit(tc, "initializeRuntime");
    }

    protected AdminAgent getAdminAgent()
    {
        return adminAgent;
    }

    public ORB getORB()
    {
        return orb;
    }

    public Context getRootContext()
    {
        return rootContext;
    }

    public org.omg.CosTransactions.Current getTransactionService()
    {
        return txService;
    }

    // an admin client finds the server's admin object under the server's name
    protected void exportServerUtil(String name, String uuid) throws Exception
    {
        rootContext.rebind(qualifyRepositoryHomeName(name), new ServerUtilImpl(this, uuid));
    }

    protected void exportUserTx() throws Exception
    {
        rootContext.rebind(USER_TX_NAME, new UserTransactionImpl());
    }

    /**
     * Stop the active objects, unexport the servants of the ORB, stop the
     * bootstrap server and the ORB, then release whoever waits on this
     * server.
     */
    public void stop() throws EJSException
    {
        Tr.entry(tc, "stop");
        try {
            if (adminAgent != null) {
                adminAgent.stop();
            }
        } catch (Exception ex) {
            throw new EJSException("", ex);
        } finally {
            NameServer.shutdown();
            if (orb != null) {
                Util.getInstance().unregisterTargetsForORB(orb);
                orb.destroy();
            }
            synchronized (this) {
                notifyAll();
            }
        }
        Tr.exit(tc, "stop");
    }
}
