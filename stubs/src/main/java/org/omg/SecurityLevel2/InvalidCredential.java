// Stands in for the ORB security service's old-shape OMG SecurityLevel2 module.
package org.omg.SecurityLevel2;

public final class InvalidCredential extends org.omg.CORBA.UserException
{
    public InvalidCredential()
    {
        super(InvalidCredentialHelper.id());
    }
}
