// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

/**
 * Any non-negative int is accepted, unlike mapped IDL enums; compare with equals.
 */
public final class SecurityFeature implements org.omg.CORBA.portable.IDLEntity
{
    private int value;

    private SecurityFeature(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static SecurityFeature from_int(int value)
    {
        if (value < 0)
            throw new org.omg.CORBA.BAD_PARAM();
        return new SecurityFeature(value);
    }

    public boolean equals(Object o)
    {
        return o instanceof SecurityFeature && ((SecurityFeature)o).value == value;
    }

    public int hashCode()
    {
        return value;
    }
}
