/*
 * Drives EJServer.main end to end against server files written into a temporary directory. Each
 * file points the server log at its own file, and the helpers read that file for "Server open for
 * business." or "Failed to start EJS server: ". The static log is reassigned by props, so log()
 * always follows the server file written last. The tests cover startup failures, the containment
 * tree and container settings a started server builds, a name server that keeps its bindings
 * across a stop through its admin object, and deploying the example jar and calling it through
 * JNDI. Each server runs on its own thread and is stopped so that main returns.
 */
package com.ibm.ejs.sm.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.server.EJServer;
import com.ibm.ejs.sm.active.ActiveEJBContainer;
import com.ibm.ejs.sm.active.ActiveEJBContainerConfig;
import com.ibm.ejs.sm.active.ActiveEJBServer;
import com.ibm.ejs.sm.agent.ContainmentPath;
import com.ibm.ejs.sm.agent.ContainmentPathElem;

import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.rmi.PortableRemoteObject;

import example.AccountBean;
import example.AccountHome;
import example.Counter;
import example.CounterHome;
import example.Product;
import example.ProductHome;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server start through EJServer.main.
 */
class ServerStartTest {

    @TempDir
    static Path dir;

    static Path log;

    // write a server file that logs to the test's log file
    static String props(String name, String text) throws Exception {
        // Backslashes become slashes because a properties file treats a backslash as an escape,
        // which would mangle Windows paths.
        log = dir.resolve(name + ".log");
        Path p = dir.resolve(name + ".properties");
        Files.writeString(p, text + "\nlogFiles=" + log.toString().replace('\\', '/') + "\n");
        return p.toString();
    }

    static String log() throws Exception {
        // A missing log reads as empty, so polling before the server has written anything does not
        // throw.
        return Files.exists(log) ? Files.readString(log) : "";
    }

    // run main on the file until the server is open for business
    static Thread start(String f) throws Exception {
        Thread main = new Thread(() -> EJServer.main(new String[] { "-file", f }));
        main.start();
        // Up to 300 polls 100 ms apart, about 30 seconds; the loop leaves early if main ends after
        // a failed start, so the assertion then reports the log instead of waiting out the limit.
        for (int i = 0; i < 300 && !log().contains("Server open for business.") && main.isAlive(); i++) {
            Thread.sleep(100);
        }
        assertTrue(log().contains("Server open for business."), log());
        return main;
    }

    @Test
    void failuresLogTheLineMainLogs() throws Exception {
        log = dir.resolve("nofile.log");
        // main runs on this thread with no file argument, so no server file can name a log; the
        // logger is pointed at the file the assertion reads.
        Tr.setLogFile(log.toString());
        EJServer.main(new String[] { "-file" });
        assertTrue(log().contains("Failed to start EJS server: com.ibm.ejs.server.InitializationException: no config file name supplied"), log());

        String f = props("noname", "containers=c1");
        // props has moved log to noname.log, and the logger is pointed there as well so that the
        // missing-name failure is written where the assertion looks.
        Tr.setLogFile(log.toString());
        EJServer.main(new String[] { "-file", f });
        assertTrue(log().contains("Failed to start EJS server: com.ibm.ejs.server.InitializationException: missing required configuration property - \"name\""), log());

        int port = 9183;   // outside the range of the ports that outgoing connections take
        // c1's only jar does not exist, so the start must fail, and the logged line must name
        // missing.jar.
        EJServer.main(new String[] { "-file", props("nojar", "name=IBMCosNamingService\nbootstrapPort=" + port + "\n"
            + "dbUrl=jdbc:h2:mem:nojarns;DB_CLOSE_DELAY=-1\ndbUser=sa\ncontainers=c1\nc1.jarFiles=missing.jar") });
        String out = log();
        assertTrue(out.contains("Failed to start EJS server: ") && out.contains("missing.jar"), out);
        assertFalse(out.contains("Server open for business."), out);
        // the failed start released the bootstrap port; the ORB's selector thread closes the
        // listening socket a moment after the stop returns
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
            // Tries to bind the port every 10 ms; a BindException after the five-second deadline
            // is rethrown and fails the test.
            try {
                new ServerSocket(port).close();
                break;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }

        // an ordinary server with no name server on its port; the ORB gives up connecting at once
        System.setProperty("com.sun.corba.ee.transport.ORBTCPConnectTimeouts", "100:300:100");
        try {
            EJServer.main(new String[] { "-file", props("nons", "name=plain\nbootstrapPort=" + port) });
        } finally {
            // Clearing the property in finally keeps the short connect timeouts away from ORBs
            // created later in this JVM.
            System.clearProperty("com.sun.corba.ee.transport.ORBTCPConnectTimeouts");
        }
        assertTrue(log().contains("Failed to start EJS server: com.ibm.ejs.EJSException: Cannot reach the name service on port " + port), log());
    }

    @Test
    void startBuildsTheTreeAndStopLetsMainReturn() throws Exception {
        // Both containers are listed, but only c1 gets cache and database settings, so c2 runs on
        // defaults.
        String f = props("start", "name=IBMCosNamingService\nbootstrapPort=9182\ndbDriver=org.h2.Driver\n"
            + "dbUrl=jdbc:h2:mem:startns;DB_CLOSE_DELAY=-1\ndbUser=sa\ncontainers=c1,c2\n"
            + "c1.cacheSoftLimit=50\nc1.cacheSweepInterval=3000\nc1.dbUrl=jdbc:h2:mem:c1\n");
        Thread main = start(f);

        ContainmentPath path = new ContainmentPath();
        // The one-element path addresses the server object with id 1 and name EJSServer;
        // containers follow with ids 2 and 3 in list order, as the names below show.
        path.addElement(new ContainmentPathElem(Long.valueOf(1), "ActiveEJBServer", "EJSServer", 0));
        ActiveEJBServer server = (ActiveEJBServer) ManagedServer.getInstance().getAdminAgent().getActiveObject(path);
        Enumeration e = server.getContainers();
        ActiveEJBContainer c1 = (ActiveEJBContainer) e.nextElement();
        ActiveEJBContainer c2 = (ActiveEJBContainer) e.nextElement();
        assertEquals("/1:ActiveEJBServer:EJSServer/2:ActiveEJBContainer:c1", c1.getName().toString());
        assertEquals("/1:ActiveEJBServer:EJSServer/3:ActiveEJBContainer:c2", c2.getName().toString());

        // the sweep interval no longer overwrites the soft limit; the server's dbUser is the fallback
        ActiveEJBContainerConfig cfg = (ActiveEJBContainerConfig) c1.getConfig();
        assertEquals(50, cfg.getCacheSoftLimit());
        assertEquals(3000, cfg.getCacheSweepInterval());
        // The file sets no user for c1, so the value comes from the server's dbUser.
        assertEquals("sa", cfg.getUserName());
        // The file sets no schema name, so this is the value the container ends up with on its
        // own.
        assertEquals("EJB.", cfg.getSchemaName());
        // The values must also reach the config data the running container uses, not only the
        // config object.
        assertEquals(50, c1.getConfigData().cacheSoftLimit);
        assertEquals(3000, c1.getConfigData().cacheSweepInterval);
        assertEquals("c2", c2.getConfigData().name);

        ManagedServer.getInstance().stop();
        main.join(10000);
        assertFalse(main.isAlive());
    }

    static Context client(int port) throws Exception {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "localhost");
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.ibm.ejs.ns.jndi.CNInitialContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://localhost:" + port);
        env.put("java.naming.corba.orb", org.omg.CORBA.ORB.init(new String[0], p));
        return new InitialContext(env);
    }

    // stop through the admin object the server exports under its name
    static void stopThroughAdmin(Context ctx, Thread main) throws Exception {
        ((ServerUtil) PortableRemoteObject.narrow(ctx.lookup("IBMCosNamingService"), ServerUtil.class)).shutdown(0);
        // The admin object's shutdown must let main's thread end within the ten-second join.
        main.join(10000);
        assertFalse(main.isAlive());
    }

    @Test
    void aNameServerWithoutContainersKeepsItsNamesOverAStopThroughItsAdminObject() throws Exception {
        int port = 9184;
        // The database is a file under the temporary directory rather than in memory, so the
        // bindings outlive the first server.
        String f = props("admin", "name=IBMCosNamingService\nbootstrapPort=" + port + "\ndbDriver=org.h2.Driver\n"
            + "dbUrl=jdbc:h2:" + dir.resolve("ns").toString().replace('\\', '/') + "\ndbUser=sa\nuuid=7\n");
        Thread main = start(f);
        Context ctx = client(port);
        ctx.createSubcontext("a").createSubcontext("b").bind("x", "kept");
        ctx.bind("y", Integer.valueOf(3));
        stopThroughAdmin(ctx, main);
        // Binding the port right after the stop shows the stop released it; a BindException here
        // fails the test.
        new ServerSocket(port).close();

        main = start(f);
        Context again = client(port);
        // After a restart on the same file, the nested and top-level bindings come back, and "a"
        // still exists, so creating it again is refused.
        assertEquals("kept", again.lookup("a/b/x"));
        assertEquals(3, again.lookup("y"));
        assertThrows(NameAlreadyBoundException.class, () -> again.createSubcontext("a"));
        stopThroughAdmin(again, main);
    }

    @Test
    void exampleJarIsDeployedAndCalledThroughJndi() throws Exception {
        // The example file is extended with a one-second transaction timeout for c1 and a file
        // database; AUTO_SERVER lets other connections open it, and LOCK_TIMEOUT lets a blocked
        // statement wait up to 10 seconds for a lock.
        Thread main = start(props("example", Files.readString(Path.of("example/server.properties"))
            + "c1.serverTranTimeout=1\nc1.dbUrl=jdbc:h2:./target/example;AUTO_SERVER=TRUE;LOCK_TIMEOUT=10000\n"));
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.ibm.ejs.ns.jndi.CNInitialContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://localhost:9100");
        Context ctx = new InitialContext(env);
        CounterHome home = (CounterHome) PortableRemoteObject.narrow(ctx.lookup("CounterHome"), CounterHome.class);
        Counter c = home.create(2);
        // Created with 2, add(3) returns 5.
        assertEquals(5, c.add(3));
        c.remove();
        DriverManager.getConnection(AccountBean.URL, "sa", "").close();   // creates the tables
        ProductHome products = (ProductHome) PortableRemoteObject.narrow(ctx.lookup("ProductHome"), ProductHome.class);
        products.create("s1", 4).remove();
        // a store held up past the container's timeout is undone with its transaction
        Product p = products.create("s3", 77);
        try (Connection lock = DriverManager.getConnection(AccountBean.URL, "sa", "")) {
            // The no-op update takes s3's row lock in an open transaction, so the container's
            // store for setQty waits on it past the one-second transaction timeout; the timer
            // releases the lock after three seconds.
            lock.setAutoCommit(false);
            PreparedStatement ps = lock.prepareStatement("UPDATE PRODUCT SET QTY = QTY WHERE ID = ?");
            ps.setString(1, "s3");
            ps.execute();
            new Timer().schedule(new TimerTask() {
                // A failing commit, for example on a connection the try block has already closed,
                // is ignored because nothing reads the timer's result.
                public void run() { try { lock.commit(); } catch (Exception e) { } }
            }, 3000);
            assertThrows(RemoteException.class, () -> p.setQty(88));
            ps = lock.prepareStatement("SELECT QTY FROM PRODUCT WHERE ID = ?");
            ps.setString(1, "s3");
            ResultSet rs = ps.executeQuery();
            rs.next();
            // The quantity is still 77, so the 88 written through setQty was undone with its
            // transaction.
            assertEquals(77, rs.getInt(1));
        }
        p.remove();
        // the bean-managed bean works on the container's pool, from its environment
        ((AccountHome) PortableRemoteObject.narrow(ctx.lookup("AccountHome"), AccountHome.class)).create("s2", 1).remove();
        ManagedServer.getInstance().stop();
        main.join(10000);
    }
}
