// Stands in for the ORB security service's old-shape OMG SecurityLevel2 module.
package org.omg.SecurityLevel2;

public interface PrincipalAuthenticatorOperations
{
    // the credentials of the user that the password proves
    Credentials authenticate(String security_name, String password) throws LoginFailed;
}
