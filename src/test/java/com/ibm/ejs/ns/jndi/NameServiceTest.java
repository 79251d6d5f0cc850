/*
 * Starts a name server on one ORB, stores its data in an in-memory H2 database under schema NS,
 * and reaches it through JNDI from a client ORB that finds it via the bootstrap port. The root
 * field talks to the server ORB directly, and ctx goes over IIOP, so some tests check one view
 * against the other. All tests share one server and one database for the whole class, so each test
 * binds under its own names and can run in any order.
 */
package com.ibm.ejs.ns.jndi;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ejs.ns.CosNaming.NameServer;
import com.ibm.ejs.oa.EJSORB;

import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NotContextException;
import javax.rmi.PortableRemoteObject;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The name server on one ORB, used through JNDI from a second ORB.
class NameServiceTest {

    /**
     * Remote interface for the export test; its method declares RemoteException, as RMI-IIOP
     * requires of remote methods.
     */
    public interface Echo extends Remote {
        String echo(String s) throws RemoteException;
    }

    /**
     * Puts echo: in front of its argument, so a reply of echo:hi shows the call reached this
     * servant.
     */
    public static class EchoImpl implements Echo {
        public String echo(String s) {
            return "echo:" + s;
        }
    }

    /**
     * Root context returned by NameServer.init on the server ORB; one test casts it to
     * CNContextImpl to reach the CORBA naming context behind it.
     */
    static Context root;
    /**
     * Initial context built over the second ORB; most test operations go through it.
     */
    static Context ctx;
    /**
     * Kept so initMakesTables can query the same in-memory database the name server writes to.
     */
    static JdbcDataSource h2;

    @BeforeAll
    static void start() throws Exception {
        h2 = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // and INIT creates schema NS on each new connection.
        h2.setURL("jdbc:h2:mem:ns;DB_CLOSE_DELAY=-1;INIT=CREATE SCHEMA IF NOT EXISTS NS");
        // Adapts the H2 data source to the DB2 DataSource type that NameServer.init takes,
        // forwarding both forms of getConnection.
        com.ibm.db2.jdbc.app.stdext.javax.sql.DataSource ds = new com.ibm.db2.jdbc.app.stdext.javax.sql.DataSource() {
            public Connection getConnection() throws SQLException {
                return h2.getConnection();
            }
            public Connection getConnection(String user, String password) throws SQLException {
                return h2.getConnection(user, password);
            }
        };
        int bootPort;
        // Opens and at once closes a socket on port 0 to get a free port number for the bootstrap
        // listener; the port stays free only until something else takes it.
        try (ServerSocket s = new ServerSocket(0)) {
            bootPort = s.getLocalPort();
        }
        Properties p = new Properties();
        p.put("com.ibm.CORBA.LocalHost", "localhost");
        p.put("com.ibm.CORBA.BootstrapHost", "localhost");
        p.put("com.ibm.CORBA.BootstrapPort", String.valueOf(bootPort));
        // NS. matches the schema created by INIT, and initMakesTables expects the server's tables
        // in that schema.
        root = NameServer.init(EJSORB.init(p), true, ds, "NS.", true);

        Properties c = new Properties();
        // The client uses the same IBM ORB class but gets no bootstrap properties, so it reaches
        // the server only through PROVIDER_URL.
        c.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        c.put("com.ibm.CORBA.LocalHost", "localhost");
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, CNInitialContextFactory.class.getName());
        env.put(Context.PROVIDER_URL, "iiop://localhost:" + bootPort);
        // The client ORB goes to the factory through the standard java.naming.corba.orb
        // environment property.
        env.put("java.naming.corba.orb", org.omg.CORBA.ORB.init(new String[0], c));
        ctx = new InitialContext(env);
    }

    @Test
    void initMakesTables() throws Exception {
        try (Connection c = h2.getConnection();
             ResultSet rs = c.createStatement().executeQuery(
                 "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'NS'")) {
            rs.next();
            // Only tables in schema NS are counted, so the 3 comes from NameServer.init and not
            // from H2's own catalog tables.
            assertEquals(3, rs.getInt(1));
        }
    }

    @Test
    void bindLookupRebindUnbind() throws Exception {
        ctx.bind("a", "hello");
        assertEquals("hello", ctx.lookup("a"));
        // Reading through root shows that the binding made over the client ORB reached the shared
        // server.
        assertEquals("hello", root.lookup("a"));
        assertThrows(NameAlreadyBoundException.class, () -> ctx.bind("a", "again"));
        // rebind replaces the value and may change its type; the lookup returns an Integer, which
        // matches the autoboxed 42.
        ctx.rebind("a", Integer.valueOf(42));
        assertEquals(42, ctx.lookup("a"));
        ctx.unbind("a");
        assertThrows(NameNotFoundException.class, () -> ctx.lookup("a"));
    }

    @Test
    void listAndListBindings() throws Exception {
        ctx.createSubcontext("l");
        ctx.bind("l/x", "1");
        ctx.createSubcontext("l/sub");
        Map names = new HashMap();
        for (NamingEnumeration e = ctx.list("l"); e.hasMore();) {
            NameClassPair p = (NameClassPair) e.next();
            names.put(p.getName(), p.getClassName());
        }
        assertEquals("java.lang.String", names.get("x"));
        // A subcontext is listed under the class name of CNContextImpl, and a plain binding under
        // its object's class.
        assertEquals(CNContextImpl.class.getName(), names.get("sub"));
        // Two entries exactly, so the list of l holds x and sub and nothing else.
        assertEquals(2, names.size());
        Map objects = new HashMap();
        for (NamingEnumeration e = ctx.listBindings("l"); e.hasMore();) {
            Binding b = (Binding) e.next();
            objects.put(b.getName(), b.getObject());
        }
        assertEquals("1", objects.get("x"));
        assertTrue(objects.get("sub") instanceof Context);
    }

    @Test
    void aContextKnowsItsFullName() throws Exception {
        ctx.createSubcontext("f").createSubcontext("g");
        // The full name is f/g whether the context is looked up by the compound name or reached in
        // two steps, and the initial context's own name is empty.
        assertEquals("f/g", ((Context) ctx.lookup("f/g")).getNameInNamespace());
        assertEquals("f/g", ((Context) ((Context) ctx.lookup("f")).lookup("g")).getNameInNamespace());
        assertEquals("", ctx.getNameInNamespace());
    }

    @Test
    void destroySubcontextOnlyWhenEmpty() throws Exception {
        Context s = ctx.createSubcontext("s");
        s.bind("x", "v");
        assertEquals("v", ctx.lookup("s/x"));
        // destroySubcontext refuses s while it still holds a binding; it succeeds only after s/x
        // is unbound.
        assertThrows(ContextNotEmptyException.class, () -> ctx.destroySubcontext("s"));
        ctx.unbind("s/x");
        ctx.destroySubcontext("s");
        assertThrows(NameNotFoundException.class, () -> ctx.lookup("s"));
        // The second create of t fails, and the first leaves t bound.
        assertThrows(NameAlreadyBoundException.class, () -> { ctx.createSubcontext("t"); ctx.createSubcontext("t"); });
    }

    @Test
    void renameKeepsObjectsAndContexts() throws Exception {
        ctx.bind("old", "v");
        // rename moves the value to the new name and removes the old one.
        ctx.rename("old", "new");
        assertEquals("v", ctx.lookup("new"));
        assertThrows(NameNotFoundException.class, () -> ctx.lookup("old"));

        ctx.createSubcontext("c1").bind("x", "in c1");
        // Renaming a context moves its contents with it, as the lookup of c2/x shows.
        ctx.rename("c1", "c2");
        assertEquals("in c1", ctx.lookup("c2/x"));
        assertThrows(NameNotFoundException.class, () -> ctx.lookup("c1"));

        ctx.bind("taken", "t");
        // Renaming onto a name that is already bound fails and leaves the source binding in place.
        assertThrows(NameAlreadyBoundException.class, () -> ctx.rename("new", "taken"));
        assertEquals("v", ctx.lookup("new"));
    }

    @Test
    void unbindDropsTheBindingsProperties() throws Exception {
        // Goes past JNDI to the extended naming context behind root, which can attach named
        // properties to a binding.
        org.omg.ExtendedNaming.NamingContext nc = (org.omg.ExtendedNaming.NamingContext) ((CNContextImpl) root)._thisNC;
        org.omg.CosNaming.NameComponent[] n = { new org.omg.CosNaming.NameComponent("tagged", "") };
        ctx.bind("tagged", "one");
        org.omg.CORBA.Any red = EJSORB.getORBInstance().create_any();
        red.insert_string("red");
        nc.define_property(n, "colour", red);
        assertEquals("red", nc.get_property_value(n, "colour").extract_string());
        // After unbind and a new bind under the same name, the colour property is gone, so
        // properties belong to a binding and not to its name.
        ctx.unbind("tagged");
        ctx.bind("tagged", "two");
        assertThrows(org.omg.CosNaming.NamingContextPackage.NotFound.class, () -> nc.get_property_value(n, "colour"));
    }

    @Test
    void remoteObjectIsBoundByReference() throws Exception {
        EchoImpl impl = new EchoImpl();
        // Exporting before bind gives the servant a stub, so the name server holds a remote
        // reference and narrow can turn the lookup result into Echo.
        PortableRemoteObject.exportObject(impl);
        ctx.bind("echo", impl);
        Echo e = (Echo) PortableRemoteObject.narrow(ctx.lookup("echo"), Echo.class);
        assertEquals("echo:hi", e.echo("hi"));
        // A bound object that is not a context gives NotContextException on destroy, and a path
        // through a missing context gives NameNotFoundException.
        assertThrows(NotContextException.class, () -> ctx.destroySubcontext("echo"));
        assertThrows(NameNotFoundException.class, () -> ctx.lookup("none/x"));
    }
}
