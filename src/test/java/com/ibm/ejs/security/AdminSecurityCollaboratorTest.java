/*
 * Sets up a security server, an LDAP-backed registry, a security config with security on and a
 * fake JNDI name space. It then checks that AdminSecurityCollaborator allows or refuses bean calls
 * according to the caller's group permissions. Permissions come from two tables given to
 * SecurityServerImpl: granted maps a group or *AllUsers to permissions, and required maps
 * application.home.method to the permissions it needs. Each call sets the received credentials on
 * the shared CurrentImpl and runs preInvoke and postInvoke, so a refused call shows as
 * CSIException. One test deploys a stateful session bean in an EJSContainer that uses this
 * collaborator.
 */
package com.ibm.ejs.security;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl;
import com.ibm.ISecurityLocalObjectBaseL13Impl.CurrentImpl;
import com.ibm.ISecurityUtilityImpl.StringBytesConversion;
import com.ibm.ejs.container.BeanMetaData;
import com.ibm.ejs.container.EJSContainer;
import com.ibm.ejs.container.EJSContainerConfigData;
import com.ibm.ejs.container.tran.TransactionControlImpl;
import com.ibm.ejs.jts.jts.Jts;
import com.ibm.ejs.oa.EJSORB;
import com.ibm.ejs.security.registry.ldap.LdapRegistryImpl;
import com.ibm.ejs.security.registry.ldap.LdapRegistryImplTest;
import com.ibm.ejs.sm.active.ActiveEnterpriseBean;
import com.ibm.ejs.sm.active.ActiveSecurityConfigConfig;
import com.ibm.ejs.sm.agent.ContainmentPath;
import com.ibm.ejs.sm.agent.ContainmentPathElem;
import com.ibm.ejs.sm.beans.SecurityHomeImpl;
import com.ibm.ejs.sm.beans.WebspherePermission;
import com.ibm.ejs.sm.server.ManagedServer;
import com.ibm.ejs.util.PortableDeploymentDescriptor;
import com.ibm.ejs.util.tran.SyncDriverFactory;
import com.ibm.websphere.csi.CSIException;
import com.ibm.websphere.csi.EJBKey;
import com.ibm.websphere.csi.EJBMethodInfo;
import com.ibm.websphere.csi.SecurityCookie;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Properties;

import javax.ejb.deployment.SessionDescriptor;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import example.Counter;
import example.CounterHome;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.Security.Attribute;
import org.omg.Security.AttributeType;
import org.omg.Security.CredentialType;
import org.omg.Security.ExtensibleFamily;
import org.omg.SecurityLevel2.Credentials;
import org.omg.SecurityLevel2.LoginFailed;

class AdminSecurityCollaboratorTest {
    /**
     * Objects the fake name space returns, keyed by the name looked up.
     */
    static final Hashtable homes = new Hashtable();
    /**
     * READ guards getBalance and add; OPEN guards open.
     */
    static final WebspherePermission READ = new WebspherePermission("AccountRead");
    static final WebspherePermission OPEN = new WebspherePermission("AccountOpen");
    /**
     * Security current captured after the server login; every call sets its credentials on it.
     */
    static CurrentImpl current;
    static LdapRegistryImpl registry = new LdapRegistryImpl();
    /**
     * The one collaborator all tests use; install adds metadata to it for each home.
     */
    static AdminSecurityCollaborator sc = new AdminSecurityCollaborator();

    // the name space: a context whose lookup answers from the homes table
    public static class Names implements InitialContextFactory {
        /**
         * Each lookup on the returned context gives homes.get(name), so an unknown name gives
         * null.
         */
        public Context getInitialContext(Hashtable env) {
            return (Context) proxy(Context.class, "lookup", homes);
        }
    }

    // an object answering one method from a table keyed by its first argument, or a single value
    static Object proxy(Class c, String method, Object answer) {
        // The handler checks only the method name, so both lookup overloads match, and any other
        // call, equals and hashCode included, throws UnsupportedOperationException.
        return Proxy.newProxyInstance(c.getClassLoader(), new Class[] { c }, (p, m, args) -> {
            if (!m.getName().equals(method))
                throw new UnsupportedOperationException(m.getName());
            return answer instanceof Hashtable ? ((Hashtable) answer).get(args[0]) : answer;
        });
    }

    @BeforeAll
    static void setUp() throws Exception {
        // Builds a ManagedServer whose start and shutdown do nothing; the instance is not kept.
        new ManagedServer(new String[0]) {
            public void start() {}
            public void shutdown(int i) {}
        };
        EJSORB.init(new Properties());
        // users and groups come from the directory
        LdapRegistryImplTest.start();
        registry.initialize(LdapRegistryImplTest.props);
        // alice logs in to the server, and the current it leaves is kept for all calls and checked
        // again after a failed login.
        SecurityServerImpl.login(registry, "alice", "secret");
        current = SecurityContext.getCurrent();
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Names.class.getName());

        Hashtable granted = new Hashtable();
        granted.put("group:r/admins", new WebspherePermission[] { READ });
        // The same READ grant under the directory's own group name, built from the loopback
        // address, the test directory's listen port and its ADMINS group.
        granted.put("group:127.0.0.1:" + LdapRegistryImplTest.ds.getListenPort() + "/" + LdapRegistryImplTest.ADMINS,
                    new WebspherePermission[] { READ });
        Hashtable required = new Hashtable();
        required.put("AdminApplication.AccountHome.getBalance", new WebspherePermission[] { READ });
        required.put("AdminApplication.CounterHome.add", new WebspherePermission[] { READ });
        // any authenticated user may open an account
        granted.put("*AllUsers", new WebspherePermission[] { OPEN });
        required.put("AdminApplication.AccountHome.open", new WebspherePermission[] { OPEN });
        homes.put("SecurityServerHome", new SecurityServerImpl(granted, required, new Hashtable()));
        ActiveSecurityConfigConfig cfg = new ActiveSecurityConfigConfig();
        cfg.setSecurityEnabled(true);
        homes.put("SecurityConfigHome", new SecurityHomeImpl(cfg));
        // ApplicationHome resolves to the same SecurityHomeImpl as SecurityConfigHome.
        homes.put("ApplicationHome", homes.get("SecurityConfigHome"));

        // Runs only after homes is filled, with a context from Names whose lookups answer from
        // homes.
        AdminSecurityCollaborator.initialize(new Names().getInitialContext(null));
        // AccountHome and BindingHome get metadata here; CounterHome is installed in its own test.
        install("AccountHome");
        install("BindingHome");
    }

    @AfterAll
    static void tearDown() {
        LdapRegistryImplTest.stop();
    }

    /**
     * Installs bean metadata for a home, with a containment path of one EnterpriseBean element
     * named after the home and keyed 1.
     */
    static void install(String home) {
        ContainmentPath path = new ContainmentPath();
        path.addElement(new ContainmentPathElem(Long.valueOf(1), "EnterpriseBean", home, 0));
        sc.installMetaData(home, new ActiveEnterpriseBean(null, path, null));
    }

    // a request from a client that sent a user id and password
    static void login(String user, String password) throws Exception {
        // Clears the invocation credentials, then sets a basic-auth credential built from user and
        // password as the received one.
        current.set_credentials(CredentialType.SecInvocationCredentials, null);
        current.set_received_credentials(new Credentials[] {
            new com.ibm.ISecurityLocalObjectBasicAuthImpl.CredentialsImpl(user, password, current.principal_authenticator()) });
    }

    // one bean call as the given caller
    static void call(Credentials caller, String method) throws Exception {
        call(caller, "AccountHome", method);
    }

    static void call(Credentials caller, String home, String method) throws Exception {
        current.set_credentials(CredentialType.SecInvocationCredentials, null);
        current.set_received_credentials(new Credentials[] { caller });
        // getMethodName and getHomeName answer from the arguments, and any other method gets
        // Boolean.FALSE, so only methods returning boolean may be called on it.
        EJBMethodInfo info = (EJBMethodInfo) Proxy.newProxyInstance(EJBMethodInfo.class.getClassLoader(),
            new Class[] { EJBMethodInfo.class }, (p, m, args) ->
                m.getName().equals("getMethodName") ? method : m.getName().equals("getHomeName") ? home : Boolean.FALSE);
        EJBKey key = new EJBKey() {};
        // preInvoke makes the check and throws CSIException on refusal; postInvoke gets the cookie
        // that preInvoke returned.
        SecurityCookie cookie = sc.preInvoke(key, info);
        sc.postInvoke(key, info, cookie);
    }

    @Test
    void groupPermissionDecidesCall() throws Exception {
        // group:r/admins holds READ, so Alice may call getBalance; Bob in group:r/staff may not,
        // and the message names him and the bean method.
        call(new CredentialsImpl("Alice", "user:r/alice", new String[] { "group:r/admins" }, 0), "getBalance");
        CSIException e = assertThrows(CSIException.class,
            () -> call(new CredentialsImpl("Bob", "user:r/bob", new String[] { "group:r/staff" }, 0), "getBalance"));
        assertTrue(e.getMessage().startsWith("Authorization.failed.for.Bob.while.invoking.(Bean)AccountHome.getBalance"), e.getMessage());
        // A call with no received credential is refused too.
        assertThrows(CSIException.class, () -> call(null, "getBalance"));
        // no permission is required for a method the server lists none for
        call(new CredentialsImpl("Bob", "user:r/bob", new String[] { "group:r/staff" }, 0), "getName");
        // every method of a home listed as unprotected is open, the bean being named by its home
        call(new CredentialsImpl("Bob", "user:r/bob", new String[] { "group:r/staff" }, 0), "BindingHome", "getBalance");
    }

    @Test
    void containerCallNeedsGroupPermissionOfDirectoryUser() throws Exception {
        ClassLoader cl = getClass().getClassLoader();
        SessionDescriptor sd = new SessionDescriptor();
        sd.setStateManagementType(SessionDescriptor.STATEFUL_SESSION);
        sd.setEnterpriseBeanClassName("example.CounterBean");
        sd.setHomeInterfaceClassName("example.CounterHome");
        sd.setRemoteInterfaceClassName("example.Counter");
        sd.setBeanHomeName(new CompositeName("CounterHome"));
        install("CounterHome");
        EJSContainer c = new EJSContainer();
        org.omg.CosTransactions.Current cur = Jts.init(EJSORB.getORBInstance());
        c.initialize(new EJSContainerConfigData(EJSORB.getORBInstance(), new TransactionControlImpl(cur, c, new SyncDriverFactory(cur), 120, 60000),
                                                sc, "secured", 100, 50, 100, 100, null));
        // Deploys CounterBean in a container set up with this collaborator, so calls through the
        // home and the bean pass its checks.
        CounterHome home = (CounterHome) c.deploy(new BeanMetaData(new PortableDeploymentDescriptor(sd, cl), cl, null, false, null, 0, 10, false)).getWrapper();
        // login comes before each call to set the credentials that call will carry.
        login("alice", "secret");
        Counter counter = home.create(1);
        login("alice", "secret");
        // A counter made with 1 plus 2 gives 3; add needs READ, which alice gets from a group
        // grant and bob does not.
        assertEquals(3, counter.add(2));
        login("bob", "pw");
        CSIException e = assertThrows(CSIException.class, () -> counter.add(2));
        assertTrue(e.getMessage().startsWith("Authorization.failed.for.bob.while.invoking.(Bean)CounterHome.add"), e.getMessage());
    }

    @Test
    void wrongPasswordIsNoAuthenticatedUser() throws Exception {
        // open needs OPEN, which *AllUsers holds, so the right password is enough; with a wrong
        // one there is no authenticated user and the call is refused.
        call(new com.ibm.ISecurityLocalObjectBasicAuthImpl.CredentialsImpl("alice", "secret", current.principal_authenticator()), "open");
        assertThrows(CSIException.class, () -> call(
            new com.ibm.ISecurityLocalObjectBasicAuthImpl.CredentialsImpl("alice", "wrong", current.principal_authenticator()), "open"));
    }

    @Test
    void failedServerLoginKeepsSecurityState() {
        // A failed server login throws LoginFailed and leaves the current from setUp in place.
        assertThrows(LoginFailed.class, () -> SecurityServerImpl.login(registry, "alice", "wrong"));
        assertSame(current, SecurityContext.getCurrent());
    }

    @Test
    void unreadableCredentialIsDenied() {
        // Builds a credential whose only attribute is a public one holding the name Carol as
        // bytes; a getBalance call with it is refused.
        Attribute name = new Attribute(new AttributeType(new ExtensibleFamily((short) 0, (short) 1), CredentialsImpl.PUBLIC),
                                       new byte[0], StringBytesConversion.getConvertedBytes("Carol"));
        Credentials nameOnly = new CredentialsImpl(new Attribute[] { name }, false, 0) {};
        assertThrows(CSIException.class, () -> call(nameOnly, "getBalance"));
    }
}
