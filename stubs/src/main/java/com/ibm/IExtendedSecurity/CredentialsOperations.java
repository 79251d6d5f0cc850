// Stands in for the ORB security service's extended security interfaces.
package com.ibm.IExtendedSecurity;

import org.omg.CORBA.Any;
import org.omg.Security.AttributeListHolder;

public interface CredentialsOperations extends org.omg.SecurityLevel2.CredentialsOperations
{
    // replaces the attributes of the given types; the holder receives all attributes
    void set_attributes(AttributeListHolder attributes);

    void invalidate();

    String get_credentials_token();

    PrincipalSecurityInfo get_mapped_security_info(String mechanism, String realm, Any additional_criteria)
        throws MechanismTypeNotRegistered, RealmNotRegistered, InvalidAdditionalCriteria, UnknownMapping;

    org.omg.SecurityLevel2.Credentials get_mapped_credentials(String mechanism, String realm, Any additional_criteria)
        throws MechanismTypeNotRegistered, RealmNotRegistered, InvalidAdditionalCriteria, UnknownMapping;
}
