// Stands in for the ORB security service's extended security interfaces.
package com.ibm.IExtendedSecurity;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class UnknownMappingHelper
{
    public static String id()
    {
        return "IDL:IExtendedSecurity/UnknownMapping:1.0";
    }

    public static UnknownMapping read(InputStream in)
    {
        in.read_string();
        return new UnknownMapping();
    }

    public static void write(OutputStream out, UnknownMapping v)
    {
        out.write_string(id());
    }
}
