// Stands in for the ORB security service's old-shape OMG SecurityLevel2 module.
package org.omg.SecurityLevel2;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class InvalidCredentialHelper
{
    public static String id()
    {
        return "IDL:omg.org/SecurityLevel2/InvalidCredential:1.0";
    }

    public static InvalidCredential read(InputStream in)
    {
        in.read_string();
        return new InvalidCredential();
    }

    public static void write(OutputStream out, InvalidCredential v)
    {
        out.write_string(id());
    }
}
