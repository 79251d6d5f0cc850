// Stands in for the ORB security service's old-shape OMG SecurityLevel2 module.
package org.omg.SecurityLevel2;

import org.omg.CORBA.IntHolder;
import org.omg.Security.Attribute;
import org.omg.Security.AttributeType;
import org.omg.Security.CommunicationDirection;
import org.omg.Security.DuplicateAttributeType;
import org.omg.Security.DuplicateSecurityFeature;
import org.omg.Security.InvalidAttributeType;
import org.omg.Security.InvalidCommDirection;
import org.omg.Security.InvalidSecurityFeature;
import org.omg.Security.SecurityFeatureValue;

public interface CredentialsOperations
{
    Credentials copy();

    void set_security_features(CommunicationDirection direction, SecurityFeatureValue[] features)
        throws InvalidCommDirection, InvalidSecurityFeature, DuplicateSecurityFeature;

    SecurityFeatureValue[] get_security_features(CommunicationDirection direction) throws InvalidCommDirection;

    // the attributes of the requested types, in the requested order
    Attribute[] get_attributes(AttributeType[] attributes) throws InvalidAttributeType, DuplicateAttributeType;

    // expiry_time receives the expiry in seconds since 1970, 0 for none
    boolean is_valid(IntHolder expiry_time) throws InvalidCredential;

    boolean refresh() throws InvalidCredential;
}
