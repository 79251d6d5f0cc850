// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class InvalidCommDirectionHelper
{
    public static String id()
    {
        return "IDL:omg.org/Security/InvalidCommDirection:1.0";
    }

    public static InvalidCommDirection read(InputStream in)
    {
        in.read_string();
        return new InvalidCommDirection();
    }

    public static void write(OutputStream out, InvalidCommDirection v)
    {
        out.write_string(id());
    }
}
