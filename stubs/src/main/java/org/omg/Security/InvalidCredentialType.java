// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

public final class InvalidCredentialType extends org.omg.CORBA.UserException
{
    public InvalidCredentialType()
    {
        super("IDL:omg.org/Security/InvalidCredentialType:1.0");
    }
}
