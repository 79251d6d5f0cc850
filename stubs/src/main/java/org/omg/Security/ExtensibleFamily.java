// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

public final class ExtensibleFamily implements org.omg.CORBA.portable.IDLEntity
{
    public short family_definer;
    public short family;

    public ExtensibleFamily(short family_definer, short family)
    {
        this.family_definer = family_definer;
        this.family = family;
    }
}
