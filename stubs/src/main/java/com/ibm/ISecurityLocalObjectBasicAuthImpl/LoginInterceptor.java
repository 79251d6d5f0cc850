// Stands in for the ORB security service's carrying of a client's login, through the served ORB's portable interceptors.
package com.ibm.ISecurityLocalObjectBasicAuthImpl;

import com.ibm.ISecurityLocalObjectBaseL13Impl.CurrentImpl;
import com.ibm.ISecurityUtilityImpl.SecurityAttributeList;
import com.ibm.ejs.security.SecurityContext;
import com.sun.corba.ee.spi.legacy.interceptor.ORBInitInfoExt;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.Security.CredentialType;
import org.omg.SecurityLevel2.Credentials;
import org.omg.SecurityLevel2.LoginFailed;

/**
 * An ORB whose properties com.ibm.CORBA.loginUserid and loginPassword give
 * a login sends it with each request. Where this process is logged in, a
 * request arrives with the credential the login gives as its received
 * credential, the unauthenticated one when the login fails, or none.
 */
public class LoginInterceptor extends LocalObject implements ORBInitializer
{
    // the security attribute service's context id
    static final int LOGIN_CONTEXT = 15;

    public void pre_init(ORBInitInfo info)
    {
    }

    public void post_init(ORBInitInfo info)
    {
        Object orb = ((ORBInitInfoExt) info).getORB();
        try {
            info.add_server_request_interceptor(new Server());
            if (orb instanceof com.ibm.CORBA.iiop.ORB) {
                String user = ((com.ibm.CORBA.iiop.ORB) orb).getProperty("com.ibm.CORBA.loginUserid");
                String password = ((com.ibm.CORBA.iiop.ORB) orb).getProperty("com.ibm.CORBA.loginPassword");
                if (user != null)
                    info.add_client_request_interceptor(new Client(SecurityAttributeList.getAttributeBytes(
                        new String[] { user, password == null ? "" : password })));
            }
        } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName e) {
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }

    static class Client extends LocalObject implements ClientRequestInterceptor
    {
        private byte[] login;

        Client(byte[] login)
        {
            this.login = login;
        }

        public String name() { return "LoginClient"; }
        public void destroy() { }
        public void send_poll(ClientRequestInfo ri) { }
        public void receive_reply(ClientRequestInfo ri) { }
        public void receive_exception(ClientRequestInfo ri) { }
        public void receive_other(ClientRequestInfo ri) { }

        public void send_request(ClientRequestInfo ri)
        {
            ri.add_request_service_context(new ServiceContext(LOGIN_CONTEXT, login), true);
        }
    }

    static class Server extends LocalObject implements ServerRequestInterceptor
    {
        public String name() { return "LoginServer"; }
        public void destroy() { }
        public void receive_request_service_contexts(ServerRequestInfo ri) { }
        public void send_reply(ServerRequestInfo ri) { }
        public void send_exception(ServerRequestInfo ri) { }
        public void send_other(ServerRequestInfo ri) { }

        // the thread that runs the call keeps nothing from the one it ran before
        public void receive_request(ServerRequestInfo ri)
        {
            CurrentImpl current = SecurityContext.getCurrent();
            if (current == null)
                return;
            Credentials[] received = new Credentials[1];
            try {
                current.set_credentials(CredentialType.SecInvocationCredentials, null);
                String[] login = SecurityAttributeList.getAttributeStringArray(
                    ri.get_request_service_context(LOGIN_CONTEXT).context_data);
                received[0] = current.principal_authenticator().authenticate(login[0], login[1]);
            } catch (BAD_PARAM e) {
                // the caller sent no login
            } catch (LoginFailed e) {
                received[0] = current.get_unauthenticated_credential();
            } catch (org.omg.CORBA.UserException e) {
                throw new org.omg.CORBA.INTERNAL(e.toString());
            }
            current.set_received_credentials(received);
        }
    }
}
