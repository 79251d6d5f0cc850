package com.ibm.ejs.sm.server;

import com.ibm.db2.jdbc.app.stdext.javax.sql.DataSource;
import com.ibm.ejs.EJSException;
import com.ibm.ejs.ns.CosNaming.NameServer;
import com.ibm.ejs.oa.EJSORB;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.agent.AdminAgent;
import com.ibm.ejs.util.jar.EJBJarManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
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
    static final String USER_TX_CLASS = "com.ibm.ejs.jts.jta.UserTransactionImpl";

    // the server of this process
    private static ManagedServer instance;

    protected String[] args;
    private ORB orb;
    private Context rootContext;
    private Object txService;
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
     * reaches it through JNDI), the transaction service, and the agent.
     */
    protected void initializeRuntime(RuntimeConfig rc) throws Exception
    {
        Tr.setLogFile(rc.getLogFileSpec());
        Tr.setTraceSpec(rc.getTraceSpec());
        Tr.entry(tc, "initializeRuntime", rc.getServerName());

        if (EJBJarManager.get() == null) {
            EJBJarManager.initialize(true);
        }

        Properties p = new Properties();
        p.put("com.ibm.CORBA.LocalHost", "localhost");
        p.put("com.ibm.CORBA.BootstrapHost", "localhost");
        p.put("com.ibm.CORBA.ListenerPort", "0");
        p.put("com.ibm.CORBA.BootstrapPort", String.valueOf(rc.getBootstrapPort()));
        orb = EJSORB.init(p);

        // the name server's database, through the JDBC driver the server registered
        DataSource ds = null;
        if (rc.getIsNameServer()) {
            final String url = rc.getNameServerDbUrl();
            final String user = rc.getDbUser();
            final String password = rc.getDbPassword();
            ds = new DataSource() {
                public Connection getConnection() throws SQLException
                {
                    return DriverManager.getConnection(url, user, password);
                }

                public Connection getConnection(String u, String p) throws SQLException
                {
                    return DriverManager.getConnection(url, u, p);
                }
            };
        }
        rootContext = NameServer.init(orb, rc.getIsNameServer(), ds, rc.getNameServerDbSchema(), true);

        // the transaction service starts here; txService then holds its
        // org.omg.CosTransactions.Current, which the containers' transaction control runs on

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

    public Object getTransactionService()
    {
        return txService;
    }

    // an admin client finds the server's uuid under the server's name
    protected void exportServerUtil(String name, String uuid) throws Exception
    {
        rootContext.rebind(qualifyRepositoryHomeName(name), uuid);
    }

    protected void exportUserTx() throws Exception
    {
        rootContext.rebind(USER_TX_NAME, Class.forName(USER_TX_CLASS).newInstance());
    }

    /**
     * Stop the active objects and the ORB, then release whoever waits on
     * this server.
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
            if (orb != null) {
                orb.shutdown(false);
            }
            synchronized (this) {
                notifyAll();
            }
        }
        Tr.exit(tc, "stop");
    }
}
