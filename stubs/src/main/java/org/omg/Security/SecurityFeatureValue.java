// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

public final class SecurityFeatureValue implements org.omg.CORBA.portable.IDLEntity
{
    public SecurityFeature feature;
    public boolean value;

    public SecurityFeatureValue(SecurityFeature feature, boolean value)
    {
        this.feature = feature;
        this.value = value;
    }
}
