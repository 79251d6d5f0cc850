/*
 * Starts a full server on a background thread with security on, and authenticates both the server
 * and its clients against the in-memory directory from LdapRegistryImplTest. start() writes a
 * security file built from the directory's props plus the server's own principal and a permission
 * limiting CounterHome.add to the admins group. It then writes a server file that names the
 * security file and waits on the log. add() connects as a given user on port 9247 and calls create
 * and then add. The test checks that a member of admins passes, a non-member is refused, and a
 * wrong password ends up unauthenticated.
 */
package com.ibm.ejs.sm.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ejs.security.registry.ldap.LdapRegistryImplTest;
import com.ibm.ejs.server.EJServer;
import com.ibm.ejs.sm.beans.RepositoryObjectImpl;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import example.Counter;
import example.CounterHome;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.ORB;

/**
 * A server started with a security file logs in through the directory, and
 * its collaborator checks the login each client sends.
 */
class SecureServerTest {

    @TempDir
    static Path dir;

    static Path log;

    // the security homes of a server stopped earlier in this process are not to be reused
    static void forgetHomes() throws Exception {
        // The field is not accessible from here, hence the reflective access; the table is static,
        // so clearing it affects every server in this process.
        Field f = RepositoryObjectImpl.class.getDeclaredField("homes");
        f.setAccessible(true);
        ((Hashtable) f.get(null)).clear();
    }

    @AfterAll
    static void tearDown() throws Exception {
        forgetHomes();
        // The directory was started by this class's test rather than by LdapRegistryImplTest's own
        // @BeforeAll, so it is shut down here.
        LdapRegistryImplTest.stop();
    }

    // starts a server with security on, logging in with the given password, on the directory
    static Thread start(int port, String serverPassword) throws Exception {
        Properties sec = new Properties();
        sec.putAll(LdapRegistryImplTest.props);
        sec.put("securityEnabled", "true");
        sec.put("com.ibm.CORBA.principalName", "srv");
        sec.put("com.ibm.CORBA.principalPassword", serverPassword);
        // Only members of the admins group, which means alice here, may call add on CounterHome.
        sec.put("permission.AdminApplication.CounterHome.add", "group:" + LdapRegistryImplTest.ADMINS);
        sec.store(new FileOutputStream(dir.resolve("security.properties").toFile()), null);
        log = dir.resolve(port + ".log");
        Path f = dir.resolve("server.properties");
        // dbUrl includes the port, so the failed start on 9246 and the real one on 9247 get
        // separate in-memory databases; DB_CLOSE_DELAY=-1 keeps each database alive while no
        // connection is open.
        Files.writeString(f, "name=IBMCosNamingService\nbootstrapPort=" + port + "\ndbUrl=jdbc:h2:mem:secure" + port
            + ";DB_CLOSE_DELAY=-1\ndbUser=sa\ncontainers=c1\nc1.jarFiles=example.jar\nc1.jarFileDirectory=target\n"
            + "c1.dbUrl=jdbc:h2:mem:securec1\nc1.securityCollaboratorClassName=com.ibm.ejs.security.AdminSecurityCollaborator\n"
            + "securityFile=" + dir.resolve("security.properties") + "\nlogFiles=" + log + "\n");
        Thread main = new Thread(() -> EJServer.main(new String[] { "-file", f.toString() }));
        main.start();
        // Polls every 100 ms for up to 300 rounds, about 30 seconds, and stops early once the log
        // shows the server is open or the server thread has ended.
        for (int i = 0; i < 300 && !log().contains("Server open for business.") && main.isAlive(); i++) {
            Thread.sleep(100);
        }
        return main;
    }

    static String log() throws Exception {
        return Files.exists(log) ? Files.readString(log) : "";
    }

    // a counter made and added to by a client that sends the given login
    static int add(String user, String password) throws Exception {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "localhost");
        p.put("com.ibm.CORBA.loginUserid", user);
        p.put("com.ibm.CORBA.loginPassword", password);
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.ibm.ejs.ns.jndi.CNInitialContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://localhost:9247");
        env.put("java.naming.corba.orb", ORB.init(new String[0], p));
        CounterHome home = (CounterHome) PortableRemoteObject.narrow(new InitialContext(env).lookup("CounterHome"), CounterHome.class);
        // creating is open to everyone
        Counter c = home.create(1);
        // The counter starts at 1, so an authorised add(2) returns 3.
        return c.add(2);
    }

    @Test
    void serverLogsInAndChecksEachClientsLogin() throws Exception {
        forgetHomes();
        LdapRegistryImplTest.start();
        // srv with password srvpw matches the principal that start() configures, so only the
        // second start can log in.
        LdapRegistryImplTest.ds.add("dn: uid=srv,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson",
                                    "uid: srv", "cn: Server", "sn: Server", "userPassword: srvpw");
        // a server that cannot log in does not start
        start(9246, "wrong").join(10000);
        assertTrue(log().contains("Failed to start EJS server: ") && log().contains("LoginFailed"), log());

        Thread main = start(9247, "srvpw");
        try {
            assertTrue(log().contains("Server open for business."), log());
            assertEquals(3, add("alice", "secret"));
            // bob logs in but is not in admins, so create succeeds and add is refused with a
            // message naming Bob.
            RemoteException e = assertThrows(RemoteException.class, () -> add("bob", "pw"));
            assertTrue(e.getMessage().contains("Authorization.failed.for.Bob.while.invoking.(Bean)CounterHome.add"), e.getMessage());
            // A wrong password does not stop the call outright; the caller is treated as
            // unauthenticated, and the refusal again comes from the authorization check on add.
            e = assertThrows(RemoteException.class, () -> add("alice", "wrong"));
            assertTrue(e.getMessage().contains("Authorization.failed.for.UNAUTHENTICATED"), e.getMessage());
        } finally {
            // Stopping the managed server lets main return; the join caps the wait at ten seconds.
            ManagedServer.getInstance().stop();
            main.join(10000);
        }
    }
}
