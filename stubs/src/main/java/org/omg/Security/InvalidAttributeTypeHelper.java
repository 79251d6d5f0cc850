// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class InvalidAttributeTypeHelper
{
    public static String id()
    {
        return "IDL:omg.org/Security/InvalidAttributeType:1.0";
    }

    public static InvalidAttributeType read(InputStream in)
    {
        in.read_string();
        return new InvalidAttributeType();
    }

    public static void write(OutputStream out, InvalidAttributeType v)
    {
        out.write_string(id());
    }
}
