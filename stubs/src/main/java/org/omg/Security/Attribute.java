// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

public final class Attribute implements org.omg.CORBA.portable.IDLEntity
{
    public AttributeType attribute_type;
    public byte[] defining_authority;
    public byte[] value;

    public Attribute(AttributeType attribute_type, byte[] defining_authority, byte[] value)
    {
        this.attribute_type = attribute_type;
        this.defining_authority = defining_authority;
        this.value = value;
    }
}
