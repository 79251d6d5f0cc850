/*
 * Runs ServerRequestInterceptor between real ORBs on localhost. The client's ClientRI writes the
 * static epoch into the WLM service context of every request. It stores the WLM context of each
 * normal or exception reply in the static reply field. call sets the epoch, makes one request on
 * the current target and returns that stored context. The tests run in @Order sequence and share
 * the static ORBs, target and reply. Test 1 relies on no ConfigInfoManager existing yet, and test
 * 2 then starts a WLM server and points the client at it.
 */
package com.ibm.ejs.wlm.server.config;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.ejs.oa.EJSORB;
import com.ibm.ejs.sm.active.ActiveEJBServerConfig;
import com.ibm.ejs.sm.agent.AdminAgent;
import com.ibm.ejs.sm.agent.ContainmentPath;
import com.ibm.ejs.sm.agent.ContainmentPathElem;
import com.ibm.ejs.sm.agent.ParamList;
import com.ibm.ejs.wlm.client.config.ConfigInfoManager;
import com.ibm.ejs.wlm.client.config.EJSRepositoryClient;
import com.ibm.ejs.wlm.util.RIHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * The reply interceptor on localhost ORBs: a client sends its epoch in the
 * service context and reads what the reply carries back.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ServerRequestInterceptorTest {

    /**
     * server carries the interceptor from start. wlmServer is made only in test 2, so stop
     * destroys it only when it is set.
     */
    static ORB server, wlmServer;
    static org.omg.CORBA.ORB client;
    static ObjectImpl target;
    /**
     * Set by ClientRI on every reply. It is null when the reply had no WLM context.
     */
    static byte[] reply;

    // client side: sends the epoch and keeps the reply's context
    public static class ClientInit extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) { }
        public void post_init(ORBInitInfo info) {
            try { info.add_client_request_interceptor(new ClientRI()); } catch (Exception ex) { throw new RuntimeException(ex); }
        }
    }

    static class ClientRI extends LocalObject implements ClientRequestInterceptor {
        static int epoch;
        public String name() { return "epoch"; }
        public void destroy() { }
        public void send_request(ClientRequestInfo ri) {
            // The epoch is written big-endian, so epoch 1 goes out as the bytes 0, 0, 0, 1.
            byte[] b = { (byte) (epoch >> 24), (byte) (epoch >> 16), (byte) (epoch >> 8), (byte) epoch };
            // The true flag replaces any context with the same id that is already on the request.
            ri.add_request_service_context(new ServiceContext(RIHelper.WLM_CONTEXT_ID, b), true);
        }
        public void send_poll(ClientRequestInfo ri) { }
        /**
         * Normal and exception replies are both kept, so call also returns a context for the fail
         * operation.
         */
        public void receive_reply(ClientRequestInfo ri) { keep(ri); }
        public void receive_exception(ClientRequestInfo ri) { keep(ri); }
        public void receive_other(ClientRequestInfo ri) { }
        void keep(ClientRequestInfo ri) {
            // get_reply_service_context throws BAD_PARAM when the reply lacks this id. That case
            // is turned into null here, so a stripped context reads as null.
            try { reply = ri.get_reply_service_context(RIHelper.WLM_CONTEXT_ID).context_data; } catch (BAD_PARAM ex) { reply = null; }
        }
    }

    static class Target extends ObjectImpl implements InvokeHandler {
        public String[] _ids() { return new String[] { "IDL:Target:1.0" }; }
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            // fail answers with a user-exception reply that holds only a repository id. It reaches
            // the client as an ApplicationException.
            if (op.equals("fail")) {
                OutputStream out = rh.createExceptionReply();
                out.write_string("IDL:Failed:1.0");
                return out;
            }
            return rh.createReply();
        }
    }

    /**
     * orbClass selects the ORB implementation. The initializer, if given, is registered through
     * the standard ORBInitializerClass property prefix.
     */
    static org.omg.CORBA.ORB orb(String orbClass, String initializer) {
        Properties p = props(initializer);
        p.put("org.omg.CORBA.ORBClass", orbClass);
        return org.omg.CORBA.ORB.init(new String[0], p);
    }

    static Properties props(String initializer) {
        Properties p = new Properties();
        p.put("com.ibm.CORBA.LocalHost", "localhost");
        p.put("com.ibm.CORBA.BootstrapHost", "localhost");
        // Port 0 lets the listener take any free port.
        p.put("com.ibm.CORBA.ListenerPort", "0");
        p.put("org.omg.CORBA.ORBInitialHost", "localhost");
        p.put("com.sun.corba.ee.ORBServerHost", "localhost");
        if (initializer != null) {
            p.put("org.omg.PortableInterceptor.ORBInitializerClass." + initializer, "");
        }
        return p;
    }

    // the request's reply context for the given client epoch
    static byte[] call(String op, int epoch) throws Exception {
        ClientRI.epoch = epoch;
        try {
            // This is a two-way request with no arguments. ClientRI sees the reply or exception
            // and sets reply before this call returns.
            target._invoke(target._request(op, true));
        } catch (ApplicationException ex) {
            // Only the fail operation may end in an ApplicationException. Any other operation that
            // ends this way fails the test.
            assertEquals("fail", op);
        }
        return reply;
    }

    @BeforeAll
    static void start() {
        server = (ORB) orb(ORB.class.getName(), null);
        Target t = new Target();
        server.connect(t);
        // the client is the served ORB alone, with the epoch interceptor
        client = orb(com.sun.rmi.iiop.ORB.class.getName(), ClientInit.class.getName());
        target = (ObjectImpl) client.string_to_object(server.object_to_string(t));
        // The interceptor is built for group sg1 and added as a server interceptor (false). The
        // client's target still points at this ORB for test 1.
        server.addRequestInterceptor(ServerRequestInterceptor.initialize(server, "sg1"), false);
    }

    @AfterAll
    static void stop() {
        client.destroy();
        server.destroy();
        if (wlmServer != null) {
            wlmServer.destroy();
        }
    }

    @Test
    @Order(1)
    void withoutTheManagerTheContextIsStripped() throws Exception {
        // ConfigInfoManager.getInstance throws before any WLM server has started. With no group
        // data, the interceptor sends no WLM context back, so call returns null.
        assertThrows(Exception.class, () -> ConfigInfoManager.getInstance());
        assertNull(call("ping", 0));
    }

    @Test
    @Order(2)
    void aWlmServerConfigSendsItsGroupToOlderEpochsOnly() throws Exception {
        // the server's ORB, as the server start makes it, with a target of its own
        wlmServer = EJSORB.init(props(null));
        Target t = new Target();
        wlmServer.connect(t);
        // From here on, call goes to wlmServer, whose ORB was made by EJSORB.init instead of the
        // plain server ORB.
        target = (ObjectImpl) client.string_to_object(wlmServer.object_to_string(t));

        ContainmentPath path = new ContainmentPath();
        path.addElement(new ContainmentPathElem(Long.valueOf(1), "ActiveEJBServer", "s1", 0));
        ActiveEJBServerConfig cfg = new ActiveEJBServerConfig();
        cfg.setName(path);
        Properties wlm = new Properties();
        wlm.put("com.ibm.ejs.wlm.RefreshInterval", "1");
        wlm.put("com.ibm.ejs.wlm.ContainingServerGroup", "sg1");
        cfg.setWLMProperties(wlm);
        ParamList params = new ParamList(2);
        params.addElement(Integer.valueOf(0));
        params.addElement(cfg);
        // Starting the active server s1 with these WLM properties makes it a member of group sg1,
        // with RefreshInterval 1.
        new AdminAgent(null).invokeActiveObject(path, "start", params);

        // the first request finds the group in the repository and sends nothing yet
        assertNull(call("ping", 0));
        // The reply is read as group name, int, int, member name. The first int is the group's
        // epoch, as the later getEpoch check shows. For epoch 0 it reads sg1, 1, 1, s1.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(call("ping", 0)));
        assertEquals("sg1", in.readUTF());
        assertEquals(1, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals("s1", in.readUTF());
        // A client already at epoch 1 matches the group, so nothing comes back. Only older client
        // epochs receive the group.
        assertNull(call("ping", 1));

        // a new member reaches the replies through the refresh, also on an exception reply
        EJSRepositoryClient.addServer("sg1", "s2");
        // Polls every 100 ms, for at most 50 rounds (5 seconds), until the refresh raises sg1's
        // epoch to 2 after s2 is added.
        for (int i = 0; i < 50 && ConfigInfoManager.getInstance().lookupServerGroup("sg1").getEpoch() < 2; i++) {
            Thread.sleep(100);
        }
        in = new DataInputStream(new ByteArrayInputStream(call("fail", 1)));
        assertEquals("sg1", in.readUTF());
        assertEquals(2, in.readInt());
        assertNull(call("fail", 2));
    }
}
