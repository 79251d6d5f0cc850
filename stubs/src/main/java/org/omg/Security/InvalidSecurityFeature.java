// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

public final class InvalidSecurityFeature extends org.omg.CORBA.UserException
{
    public InvalidSecurityFeature()
    {
        super(InvalidSecurityFeatureHelper.id());
    }
}
