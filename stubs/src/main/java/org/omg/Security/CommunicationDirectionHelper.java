// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class CommunicationDirectionHelper
{
    public static CommunicationDirection read(InputStream in)
    {
        return CommunicationDirection.from_int(in.read_long());
    }

    public static void write(OutputStream out, CommunicationDirection v)
    {
        out.write_long(v.value());
    }
}
