// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class MechanismTypeHelper
{
    public static String read(InputStream in)
    {
        return in.read_string();
    }

    public static void write(OutputStream out, String v)
    {
        out.write_string(v);
    }
}
