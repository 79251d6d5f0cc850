// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * A negative feature code read back throws BAD_PARAM from SecurityFeature.from_int.
 */
public abstract class SecurityFeatureValueListHelper
{
    public static SecurityFeatureValue[] read(InputStream in)
    {
        SecurityFeatureValue[] v = new SecurityFeatureValue[in.read_ulong()];
        for (int i = 0; i < v.length; i++)
            v[i] = new SecurityFeatureValue(SecurityFeature.from_int(in.read_long()), in.read_boolean());
        return v;
    }

    public static void write(OutputStream out, SecurityFeatureValue[] v)
    {
        out.write_ulong(v.length);
        for (int i = 0; i < v.length; i++) {
            out.write_long(v[i].feature.value());
            out.write_boolean(v[i].value);
        }
    }
}
