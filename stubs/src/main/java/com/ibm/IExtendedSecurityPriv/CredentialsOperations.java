// Stands in for the ORB security service's extended security interfaces.
package com.ibm.IExtendedSecurityPriv;

import org.omg.CORBA.Any;

public interface CredentialsOperations extends com.ibm.IExtendedSecurity.CredentialsOperations
{
    // makes the token that get_credentials_token returns
    void set_credentials_token();

    // as get_mapped_credentials, failing with LoginFailed when the mapped identity cannot log in
    org.omg.SecurityLevel2.Credentials get_mapped_creds(String mechanism, String realm, Any additional_criteria)
        throws org.omg.SecurityLevel2.LoginFailed, com.ibm.IExtendedSecurity.MechanismTypeNotRegistered,
               com.ibm.IExtendedSecurity.RealmNotRegistered, com.ibm.IExtendedSecurity.InvalidAdditionalCriteria,
               com.ibm.IExtendedSecurity.UnknownMapping;
}
