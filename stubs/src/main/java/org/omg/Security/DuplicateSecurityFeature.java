// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

public final class DuplicateSecurityFeature extends org.omg.CORBA.UserException
{
    public DuplicateSecurityFeature()
    {
        super(DuplicateSecurityFeatureHelper.id());
    }
}
