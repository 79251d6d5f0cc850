/*
 * Checks the directory-backed user registry against an in-memory directory that is started once
 * for the class on a loopback port picked by the system. start() fills the tree with two people
 * and one group whose only member is alice. It then records the connection settings in the shared
 * props, which registry() hands to a fresh registry for each test. SecureServerTest reuses
 * start(), stop(), props and ADMINS, which is why they are public static. The tests cover password
 * login, certificate mapping, listing users and groups, and a lookup that finds nothing.
 */
package com.ibm.ejs.security.registry.ldap;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.WebSphereSecurity.AuthenticationFailedException;
import com.ibm.WebSphereSecurity.BasicAuthData;
import com.ibm.WebSphereSecurity.Credential;
import com.ibm.ejs.security.auth.CredentialMapFailedException;
import com.ibm.ejs.security.auth.CredentialMapNotSupportedException;
import com.ibm.ejs.security.util.TypedStringCollection;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.util.ssl.cert.PublicKeyAlgorithmIdentifier;
import com.unboundid.util.ssl.cert.SignatureAlgorithmIdentifier;
import com.unboundid.util.ssl.cert.X509Certificate;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class LdapRegistryImplTest {
    static final String ALICE = "uid=alice,ou=people,dc=example,dc=com";
    static final String BOB = "cn=Bob,ou=people,dc=example,dc=com";
    public static final String ADMINS = "cn=admins,ou=groups,dc=example,dc=com";
    public static InMemoryDirectoryServer ds;
    public static Properties props = new Properties();

    /**
     * Counts calls to disconnect so a test can tell whether the registry dropped its connection;
     * it still calls the inherited method, so behaviour is otherwise unchanged.
     */
    static class CountingRegistry extends LdapRegistryImpl {
        int disconnects;
        protected void disconnect() { disconnects++; super.disconnect(); }
    }

    @BeforeAll
    public static void start() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // This bind identity matches the bindDN and bindPassword put into props below, so the
        // registry binds as it for its searches.
        cfg.addAdditionalBindCredentials("cn=Directory Manager", "admin");
        // Port 0 lets the system pick a free port, which is read back through getListenPort, so
        // runs never collide on a fixed number.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        ds = new InMemoryDirectoryServer(cfg);
        ds.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ds.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ds.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        ds.add("dn: " + ALICE, "objectClass: inetOrgPerson", "uid: alice", "cn: Alice Smith", "sn: Smith", "userPassword: secret");
        ds.add("dn: " + BOB, "objectClass: inetOrgPerson", "uid: bob", "cn: Bob", "sn: Jones", "userPassword: pw");
        ds.add("dn: " + ADMINS, "objectClass: groupOfNames", "cn: admins", "member: " + ALICE);
        ds.startListening();
        // no trailing slash: the realm must still be host:port
        props.put("url", "ldap://127.0.0.1:" + ds.getListenPort());
        props.put("baseDN", "dc=example,dc=com");
        props.put("bindDN", "cn=Directory Manager");
        props.put("bindPassword", "admin");
        props.put("directory.type", "TEST");
        // With %v standing for the login name, as the plain "alice" login below relies on, this
        // filter matches only inetOrgPerson entries by uid.
        props.put("user.filter", "(&(uid=%v)(objectclass=inetOrgPerson))");
        props.put("group.filter", "(&(cn=%v)(objectclass=groupOfNames))");
    }

    @AfterAll
    public static void stop() {
        ds.shutDown(true);
    }

    /**
     * Must run after start() has filled props; each test gets a new registry, so no connection
     * state carries over between tests.
     */
    static CountingRegistry registry() throws Exception {
        CountingRegistry r = new CountingRegistry();
        r.initialize(props);
        return r;
    }

    @Test
    void loginGivesCredentialWithGroups() throws Exception {
        LdapRegistryImpl r = registry();
        Credential c = r.authenticate(new BasicAuthData("alice", "secret"));
        assertEquals(ALICE, c.securityName);
        assertEquals("Alice Smith", c.displayName);
        assertArrayEquals(new String[] { ADMINS }, c.groups);
        assertEquals("127.0.0.1:" + ds.getListenPort(), c.realm);
        // A login given as a full DN, with different case and spaces after the commas, still
        // resolves to alice's entry, and securityName comes back in the stored form rather than as
        // typed.
        assertEquals(ALICE, r.authenticate(new BasicAuthData("UID=Alice, OU=People, DC=example, DC=com", "secret")).securityName);
    }

    @Test
    void badLoginsFail() throws Exception {
        LdapRegistryImpl r = registry();
        // Every pair must fail: a wrong password, an empty password (a plain LDAP bind treats that
        // as an unauthenticated bind, not a failure), an unknown uid, a "*" that would match any
        // uid inside the filter, and a DN with no entry.
        String[][] bad = { { "alice", "wrong" }, { "alice", "" }, { "nobody", "secret" }, { "*", "secret" },
                           { "uid=nobody,ou=people,dc=example,dc=com", "secret" } };
        for (int i = 0; i < bad.length; i++) {
            BasicAuthData d = new BasicAuthData(bad[i][0], bad[i][1]);
            // The login name is the assertion message, so a failure names the case that got
            // through.
            assertThrows(AuthenticationFailedException.class, () -> r.authenticate(d), bad[i][0]);
        }
    }

    @Test
    void certificateMapsToUser() throws Exception {
        LdapRegistryImpl r = registry();
        long now = System.currentTimeMillis();
        // The subject DN has the same components as Bob's entry but different case and spacing,
        // and it must map to BOB's stored DN; the certificate is valid for one hour from now.
        X509Certificate cert = X509Certificate.generateSelfSignedCertificate(SignatureAlgorithmIdentifier.SHA_256_WITH_RSA,
            PublicKeyAlgorithmIdentifier.RSA, 2048, new DN("CN=Bob, OU=people, DC=example, DC=com"), now, now + 3600000L).getFirst();
        // The certificate's encoded bytes go in as the credential token; the other constructor
        // arguments are left empty or -1.
        Credential in = new Credential(cert.getX509CertificateBytes(), -1, "", "", new String[0], "", new String[0]);
        assertEquals(BOB, r.mapCredential(in).securityName);
        in.credentialToken = new byte[] { 1, 2, 3 };
        // Bytes that do not parse as a certificate give CredentialMapNotSupportedException, while
        // a well-formed certificate with no matching entry (CN=Nobody, below) gives
        // CredentialMapFailedException, so the two failures stay distinct.
        assertThrows(CredentialMapNotSupportedException.class, () -> r.mapCredential(in));
        X509Certificate nobody = X509Certificate.generateSelfSignedCertificate(SignatureAlgorithmIdentifier.SHA_256_WITH_RSA,
            PublicKeyAlgorithmIdentifier.RSA, 2048, new DN("CN=Nobody"), now, now + 3600000L).getFirst();
        in.credentialToken = nobody.getX509CertificateBytes();
        assertThrows(CredentialMapFailedException.class, () -> r.mapCredential(in));
    }

    @Test
    void listsUsersAndGroups() throws Exception {
        LdapRegistryImpl r = registry();
        // ou=people holds alice and bob; getUsers is called a second time because Collections.list
        // drains the enumeration it reads.
        assertEquals(2, Collections.list(r.getUsers()).size());
        assertTrue(Collections.list(r.getUsers()).contains(BOB));
        assertEquals(Collections.singletonList(ADMINS), Collections.list(r.getGroups()));
        TypedStringCollection[] assoc = r.getAssociatedPrivilegeAttributeIds("user", r.getUserPrivilegeAttributeId(ALICE));
        assertArrayEquals(new String[] { "group:127.0.0.1:" + ds.getListenPort() + "/" + ADMINS }, assoc[0].getValues());
    }

    @Test
    void missingEntryIsNotAConnectionFault() throws Exception {
        CountingRegistry r = registry();
        // A search for a DN with no entry must answer false without calling disconnect, and alice
        // is still found afterwards, so the counter stays at zero across both calls.
        assertFalse(r.isValidUser("uid=nobody,ou=people,dc=example,dc=com"));
        assertTrue(r.isValidUser(ALICE));
        assertEquals(0, r.disconnects);
    }
}
