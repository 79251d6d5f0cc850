// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

public final class AttributeType implements org.omg.CORBA.portable.IDLEntity
{
    public ExtensibleFamily attribute_family;
    public int attribute_type;

    public AttributeType(ExtensibleFamily attribute_family, int attribute_type)
    {
        this.attribute_family = attribute_family;
        this.attribute_type = attribute_type;
    }
}
