// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

public final class InvalidAttributeType extends org.omg.CORBA.UserException
{
    public InvalidAttributeType()
    {
        super(InvalidAttributeTypeHelper.id());
    }
}
