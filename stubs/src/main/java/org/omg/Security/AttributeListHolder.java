// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

public final class AttributeListHolder
{
    public Attribute[] value;

    public AttributeListHolder()
    {
    }

    public AttributeListHolder(Attribute[] value)
    {
        this.value = value;
    }
}
