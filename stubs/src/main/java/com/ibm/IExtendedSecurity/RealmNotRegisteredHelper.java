// Stands in for the ORB security service's extended security interfaces.
package com.ibm.IExtendedSecurity;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class RealmNotRegisteredHelper
{
    public static String id()
    {
        return "IDL:IExtendedSecurity/RealmNotRegistered:1.0";
    }

    public static RealmNotRegistered read(InputStream in)
    {
        in.read_string();
        return new RealmNotRegistered();
    }

    public static void write(OutputStream out, RealmNotRegistered v)
    {
        out.write_string(id());
    }
}
