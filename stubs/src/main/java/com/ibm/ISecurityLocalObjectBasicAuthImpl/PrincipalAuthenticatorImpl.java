// Stands in for the ORB security service's basic-authentication objects.
package com.ibm.ISecurityLocalObjectBasicAuthImpl;

import com.ibm.WebSphereSecurity.BasicAuthData;
import com.ibm.WebSphereSecurity.Credential;
import com.ibm.ejs.security.registry.WSRegistryImpl;

import org.omg.CORBA.LocalObject;
import org.omg.SecurityLevel2.Credentials;
import org.omg.SecurityLevel2.LoginFailed;
import org.omg.SecurityLevel2.PrincipalAuthenticator;

/**
 * Logs users in through a user registry. The credential's access id is
 * "user:realm/name" and its group ids "group:realm/name".
 */
public class PrincipalAuthenticatorImpl extends LocalObject implements PrincipalAuthenticator
{
    private WSRegistryImpl registry;

    public PrincipalAuthenticatorImpl(WSRegistryImpl registry)
    {
        this.registry = registry;
    }

    public Credentials authenticate(String security_name, String password) throws LoginFailed
    {
        Credential c;
        try {
            c = registry.authenticate(new BasicAuthData(security_name, password));
        } catch (Exception e) {
            throw new LoginFailed();
        }
        String[] groups = new String[c.groups.length];
        for (int i = 0; i < groups.length; i++)
            groups[i] = "group:" + c.realm + "/" + c.groups[i];
        int expiry = c.expiration > 0 ? c.expiration : 0;
        return new com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl(c.displayName,
            "user:" + c.realm + "/" + c.securityName, groups, expiry);
    }
}
