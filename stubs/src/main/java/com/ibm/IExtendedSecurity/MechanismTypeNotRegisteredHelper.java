// Stands in for the ORB security service's extended security interfaces.
package com.ibm.IExtendedSecurity;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class MechanismTypeNotRegisteredHelper
{
    public static String id()
    {
        return "IDL:IExtendedSecurity/MechanismTypeNotRegistered:1.0";
    }

    public static MechanismTypeNotRegistered read(InputStream in)
    {
        in.read_string();
        return new MechanismTypeNotRegistered();
    }

    public static void write(OutputStream out, MechanismTypeNotRegistered v)
    {
        out.write_string(id());
    }
}
