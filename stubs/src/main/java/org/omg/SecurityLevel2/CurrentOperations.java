// Stands in for the ORB security service's old-shape OMG SecurityLevel2 module.
package org.omg.SecurityLevel2;

import org.omg.Security.CredentialType;
import org.omg.Security.InvalidCredentialType;

public interface CurrentOperations
{
    Credentials get_credentials(CredentialType type) throws InvalidCredentialType;

    void set_credentials(CredentialType type, Credentials cred) throws InvalidCredentialType, InvalidCredential;

    // the credentials received with the request being served
    Credentials[] received_credentials();

    PrincipalAuthenticator principal_authenticator();
}
