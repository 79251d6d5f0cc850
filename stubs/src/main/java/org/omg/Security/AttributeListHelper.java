// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Per attribute: two ushorts, a ulong, then two ulong-counted octet sequences; null byte arrays go
 * out empty and read back as empty arrays.
 */
public abstract class AttributeListHelper
{
    public static Attribute[] read(InputStream in)
    {
        Attribute[] v = new Attribute[in.read_ulong()];
        for (int i = 0; i < v.length; i++) {
            ExtensibleFamily f = new ExtensibleFamily(in.read_ushort(), in.read_ushort());
            AttributeType t = new AttributeType(f, in.read_ulong());
            v[i] = new Attribute(t, octets(in), octets(in));
        }
        return v;
    }

    public static void write(OutputStream out, Attribute[] v)
    {
        out.write_ulong(v.length);
        for (int i = 0; i < v.length; i++) {
            out.write_ushort(v[i].attribute_type.attribute_family.family_definer);
            out.write_ushort(v[i].attribute_type.attribute_family.family);
            out.write_ulong(v[i].attribute_type.attribute_type);
            octets(out, v[i].defining_authority);
            octets(out, v[i].value);
        }
    }

    private static byte[] octets(InputStream in)
    {
        byte[] b = new byte[in.read_ulong()];
        in.read_octet_array(b, 0, b.length);
        return b;
    }

    private static void octets(OutputStream out, byte[] b)
    {
        if (b == null)
            b = new byte[0];
        out.write_ulong(b.length);
        out.write_octet_array(b, 0, b.length);
    }
}
