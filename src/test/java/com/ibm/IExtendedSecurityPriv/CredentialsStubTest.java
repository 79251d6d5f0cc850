/*
 * Exercises the generated Credentials stub over a real IIOP round trip inside one JVM. The serve
 * setup starts a server ORB, connects a tie around a CredentialsImpl, and keeps its stringified
 * reference; a second ORB turns that string back into a reference that stub() wraps. Every test
 * goes through such a stub, so the static server, client and ior must be set before any test runs.
 * The tests check returned values, out parameters and copies, and that declared CORBA exceptions
 * arrive as their own Java types. A final test checks that a stub written with Java serialization
 * still reaches the servant.
 */
package com.ibm.IExtendedSecurityPriv;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl;
import com.ibm.ISecurityUtilityImpl.SecurityAttributeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.Security.Attribute;
import org.omg.Security.AttributeType;
import org.omg.Security.CommunicationDirection;
import org.omg.Security.DuplicateSecurityFeature;
import org.omg.Security.ExtensibleFamily;
import org.omg.Security.InvalidAttributeType;
import org.omg.Security.InvalidCommDirection;
import org.omg.Security.SecurityFeature;
import org.omg.Security.SecurityFeatureValue;
import org.omg.SecurityLevel2.InvalidCredential;

class CredentialsStubTest {
    static ORB server, client;
    static String ior;

    /**
     * Builds an attribute type in family (0, 1) with the given type number, so tests can ask for
     * the CredentialsImpl attributes by their constants or for an unknown one such as 99.
     */
    static AttributeType type(int t) {
        return new AttributeType(new ExtensibleFamily((short) 0, (short) 1), t);
    }

    /**
     * Each ORB listens on a port the system chooses (ListenerPort 0) and takes as bootstrap port
     * one found free by a server socket that is closed again before ORB.init, so the two ORBs in
     * this JVM need no fixed ports.
     */
    static ORB orb() throws Exception {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "localhost");
        p.put("com.ibm.CORBA.BootstrapHost", "localhost");
        p.put("com.ibm.CORBA.ListenerPort", "0");
        try (ServerSocket s = new ServerSocket(0)) {
            p.put("com.ibm.CORBA.BootstrapPort", String.valueOf(s.getLocalPort()));
        }
        return ORB.init(new String[0], p);
    }

    @BeforeAll
    static void serve() throws Exception {
        // Set before the first ORB.init, so the singleton ORB comes from the same implementation
        // as the two ORBs created below.
        System.setProperty("org.omg.CORBA.ORBSingletonClass", "com.ibm.CORBA.iiop.ORBSingleton");
        server = orb();
        _CredentialsTie tie = new _CredentialsTie(new CredentialsImpl("Alice", "user:r/alice", new String[] { "group:r/admins" }, 0));
        // Registers the tie with the server ORB; its stringified reference is all the client ORB
        // gets.
        server.connect(tie);
        ior = server.object_to_string(tie);
        client = orb();
    }

    static _CredentialsStub stub() {
        // Builds a fresh stub on the delegate of the reference the client ORB resolves, so every
        // call on it travels over IIOP to the server ORB.
        return new _CredentialsStub(((ObjectImpl) client.string_to_object(ior))._get_delegate());
    }

    @Test
    void stubCallsServant() throws Exception {
        _CredentialsStub c = stub();
        // Results come back in the order of the requested types: the group list first, encoded as
        // a string list, then the access id as UTF-8 bytes.
        Attribute[] a = c.get_attributes(new AttributeType[] { type(CredentialsImpl.GROUP_ID), type(CredentialsImpl.ACCESS_ID) });
        assertArrayEquals(new String[] { "group:r/admins" }, SecurityAttributeList.getAttributeStringArray(a[0].value));
        assertEquals("user:r/alice", new String(a[1].value, "UTF-8"));
        // Starts at -1, so the later check for 0 proves the servant wrote the out parameter.
        IntHolder expiry = new IntHolder(-1);
        assertTrue(c.is_valid(expiry));
        assertEquals(0, expiry.value);
        CommunicationDirection both = CommunicationDirection.from_int(0);
        // Features set for a direction must be read back for that same direction.
        c.set_security_features(both, new SecurityFeatureValue[] { new SecurityFeatureValue(SecurityFeature.from_int(3), true) });
        assertEquals(3, c.get_security_features(both)[0].feature.value());
        // a copy comes back as a reference to a servant of its own
        org.omg.SecurityLevel2.Credentials copy = c.copy();
        // The copy is a separate reference but still answers with the same access id.
        assertNotSame(c, copy);
        assertEquals("user:r/alice", new String(copy.get_attributes(new AttributeType[] { type(CredentialsImpl.ACCESS_ID) })[0].value, "UTF-8"));
        c.set_credentials_token();
        assertFalse(c.get_credentials_token().isEmpty());
    }

    @Test
    void declaredExceptionsArrive() throws Exception {
        _CredentialsStub c = stub();
        // The servant rejects an unknown direction, a feature listed twice, an unknown attribute
        // type and an unknown mapping; each must reach the caller as that declared exception type.
        assertThrows(InvalidCommDirection.class, () -> c.get_security_features(CommunicationDirection.from_int(7)));
        SecurityFeatureValue f = new SecurityFeatureValue(SecurityFeature.from_int(1), true);
        assertThrows(DuplicateSecurityFeature.class, () -> c.set_security_features(CommunicationDirection.from_int(1), new SecurityFeatureValue[] { f, f }));
        assertThrows(InvalidAttributeType.class, () -> c.get_attributes(new AttributeType[] { type(99) }));
        assertThrows(com.ibm.IExtendedSecurity.UnknownMapping.class, () -> c.get_mapped_credentials("BasicAuth", "", client.create_any()));
        // Invalidates a copy, not c, because c reaches the single servant all tests share; refresh
        // on the invalidated copy must then fail with InvalidCredential.
        _CredentialsStub gone = (_CredentialsStub) c.copy();
        gone.invalidate();
        assertThrows(InvalidCredential.class, () -> gone.refresh());
    }

    @Test
    void stubSerializesAsReference() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(b);
        // The stub is written and read back with Java serialization; refresh returning true shows
        // the copy still reaches the servant.
        out.writeObject(stub());
        out.close();
        _CredentialsStub c = (_CredentialsStub) new ObjectInputStream(new ByteArrayInputStream(b.toByteArray())).readObject();
        assertTrue(c.refresh());
    }
}
