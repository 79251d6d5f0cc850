// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

public final class DuplicateAttributeType extends org.omg.CORBA.UserException
{
    public DuplicateAttributeType()
    {
        super(DuplicateAttributeTypeHelper.id());
    }
}
