/*
 * Starts one EJSORB on fixed loopback listener and bootstrap ports for the whole class and
 * destroys it after all tests. It checks that the ORB is registered as the ORB instance and that
 * an object reference survives a trip to a string and back. It also checks that a remote call
 * reaches a dynamic servant, and that initial references are fetched from a second ORB listening
 * on the bootstrap port.
 */
package com.ibm.ejs.oa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.CORBA.iiop.ORB;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

class EJSORBTest {
    static ORB orb;
    static int listenerPort, bootstrapPort;

    /**
     * A dynamic servant: _invoke answers each operation by replying with the operation name, a
     * colon and the string argument, so echo with hi returns echo:hi.
     */
    static class Echo extends ObjectImpl implements InvokeHandler {
        public String[] _ids() { return new String[] { "IDL:Echo:1.0" }; }
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            OutputStream out = rh.createReply();
            out.write_string(op + ":" + in.read_string());
            return out;
        }
    }

    /**
     * Binds port 0 on loopback with a backlog of 1 to get a free port number and closes the socket
     * at once, so the port is free only until something else takes it.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
    }

    static Properties props(int listener, int bootstrap) {
        Properties p = new Properties();
        p.put("com.ibm.CORBA.LocalHost", "localhost");
        p.put("com.ibm.CORBA.BootstrapHost", "localhost");
        p.put("com.ibm.CORBA.ListenerPort", String.valueOf(listener));
        p.put("com.ibm.CORBA.BootstrapPort", String.valueOf(bootstrap));
        return p;
    }

    @BeforeAll
    static void start() throws Exception {
        listenerPort = freePort();
        bootstrapPort = freePort();
        orb = EJSORB.init(props(listenerPort, bootstrapPort));
    }

    @AfterAll
    static void stop() {
        orb.destroy();
    }

    @Test
    void referenceRoundTripsAndAnswersOnTheListenerPort() throws Exception {
        // EJSORB.init registers the ORB it returns, keeps the bootstrap port from the properties,
        // and makes the ORB listen on the ListenerPort it was given.
        assertEquals(orb, EJSORB.getORBInstance());
        assertEquals(bootstrapPort, EJSORB.getBootstrapPort());
        assertEquals(listenerPort, orb.getListenerPort());

        Echo servant = new Echo();
        orb.connect(servant);
        String ior = orb.object_to_string(servant);
        ObjectImpl ref = (ObjectImpl) orb.string_to_object(ior);
        // Turning the IOR into a reference and back gives the same string.
        assertEquals(ior, orb.object_to_string(ref));

        // Builds a request by hand, with true meaning a reply is expected, and reads the string
        // the servant writes back.
        OutputStream out = ref._request("echo", true);
        out.write_string("hi");
        assertEquals("echo:hi", ref._invoke(out).read_string());
    }

    @Test
    void nameServiceResolvesThroughASecondOrbOnTheBootstrapPort() throws Exception {
        Echo servant = new Echo();
        orb.connect(servant);
        String ior = orb.object_to_string(servant);
        // The second ORB listens on the bootstrap port itself and acts as the bootstrap server
        // that orb queries.
        Properties p = props(bootstrapPort, bootstrapPort);
        p.put("org.omg.CORBA.ORBClass", ORB.class.getName());
        ORB boot = (ORB) org.omg.CORBA.ORB.init(new String[0], p);
        try {
            // Registers the echo reference as NameService in the bootstrap ORB, so resolving
            // NameService from orb must give exactly that IOR.
            boot.register_initial_reference("NameService", boot.string_to_object(ior));
            String url = "iiop://localhost:" + bootstrapPort;
            assertEquals(ior, orb.object_to_string(
                orb.resolve_initial_references_remote("NameService", new String[] { url })));
            // Without URLs, resolve_initial_references gives the same IOR, so the bootstrap host
            // and port from props also lead to the second ORB.
            assertEquals(ior, orb.object_to_string(orb.resolve_initial_references("NameService")));
            // Only iiop URLs are accepted here; an http URL fails with BAD_PARAM.
            assertThrows(BAD_PARAM.class,
                () -> orb.resolve_initial_references_remote("NameService", new String[] { "http://localhost:1" }));
        } finally {
            // Destroyed in finally so the second ORB gives up the bootstrap port even when an
            // assertion fails.
            boot.destroy();
        }
    }
}
