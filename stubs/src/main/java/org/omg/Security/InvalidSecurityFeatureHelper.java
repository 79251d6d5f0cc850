// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * No insert, extract or type, unlike a standard IDL helper.
 */
public abstract class InvalidSecurityFeatureHelper
{
    public static String id()
    {
        return "IDL:omg.org/Security/InvalidSecurityFeature:1.0";
    }

    public static InvalidSecurityFeature read(InputStream in)
    {
        in.read_string();
        return new InvalidSecurityFeature();
    }

    public static void write(OutputStream out, InvalidSecurityFeature v)
    {
        out.write_string(id());
    }
}
