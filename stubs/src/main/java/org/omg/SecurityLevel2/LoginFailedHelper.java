// Stands in for the ORB security service's old-shape OMG SecurityLevel2 module.
package org.omg.SecurityLevel2;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class LoginFailedHelper
{
    public static String id()
    {
        return "IDL:omg.org/SecurityLevel2/LoginFailed:1.0";
    }

    public static LoginFailed read(InputStream in)
    {
        in.read_string();
        return new LoginFailed();
    }

    public static void write(OutputStream out, LoginFailed v)
    {
        out.write_string(id());
    }
}
