// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

public final class InvalidCommDirection extends org.omg.CORBA.UserException
{
    public InvalidCommDirection()
    {
        super(InvalidCommDirectionHelper.id());
    }
}
