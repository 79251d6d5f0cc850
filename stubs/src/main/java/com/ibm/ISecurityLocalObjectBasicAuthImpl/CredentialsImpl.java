// Stands in for the ORB security service's basic-authentication objects.
package com.ibm.ISecurityLocalObjectBasicAuthImpl;

import org.omg.CORBA.Any;
import org.omg.SecurityLevel2.Credentials;
import org.omg.SecurityLevel2.LoginFailed;
import org.omg.SecurityLevel2.PrincipalAuthenticator;

/**
 * A user id and password received from a client. Its mapped credential is
 * the one the principal authenticator gives for them.
 */
public class CredentialsImpl extends com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl
{
    private String userId;
    private String password;
    private PrincipalAuthenticator authenticator;

    public CredentialsImpl(String userId, String password, PrincipalAuthenticator authenticator)
    {
        super(userId, userId, new String[0], 0);
        this.userId = userId;
        this.password = password;
        this.authenticator = authenticator;
    }

    public Credentials get_mapped_creds(String mechanism, String realm, Any criteria) throws LoginFailed
    {
        return authenticator.authenticate(userId, password);
    }

    // authenticated only when the user id and password log in
    public boolean isUnauthenticated()
    {
        try {
            get_mapped_creds(null, null, null);
            return false;
        } catch (LoginFailed e) {
            return true;
        }
    }

    public Credentials get_mapped_credentials(String mechanism, String realm, Any criteria)
        throws com.ibm.IExtendedSecurity.UnknownMapping
    {
        try {
            return get_mapped_creds(mechanism, realm, criteria);
        } catch (LoginFailed e) {
            throw new com.ibm.IExtendedSecurity.UnknownMapping();
        }
    }
}
