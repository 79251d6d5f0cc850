// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * A ulong count, then per type two ushorts and a ulong.
 */
public abstract class AttributeTypeListHelper
{
    public static AttributeType[] read(InputStream in)
    {
        AttributeType[] v = new AttributeType[in.read_ulong()];
        for (int i = 0; i < v.length; i++) {
            ExtensibleFamily f = new ExtensibleFamily(in.read_ushort(), in.read_ushort());
            v[i] = new AttributeType(f, in.read_ulong());
        }
        return v;
    }

    public static void write(OutputStream out, AttributeType[] v)
    {
        out.write_ulong(v.length);
        for (int i = 0; i < v.length; i++) {
            out.write_ushort(v[i].attribute_family.family_definer);
            out.write_ushort(v[i].attribute_family.family);
            out.write_ulong(v[i].attribute_type);
        }
    }
}
