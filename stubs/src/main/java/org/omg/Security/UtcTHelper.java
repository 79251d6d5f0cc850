// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

// a time as seconds since 1970
public abstract class UtcTHelper
{
    public static int read(InputStream in)
    {
        return in.read_ulong();
    }

    public static void write(OutputStream out, int v)
    {
        out.write_ulong(v);
    }
}
