// Stands in for the ORB security service's extended security interfaces.
package com.ibm.IExtendedSecurity;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class InvalidAdditionalCriteriaHelper
{
    public static String id()
    {
        return "IDL:IExtendedSecurity/InvalidAdditionalCriteria:1.0";
    }

    public static InvalidAdditionalCriteria read(InputStream in)
    {
        in.read_string();
        return new InvalidAdditionalCriteria();
    }

    public static void write(OutputStream out, InvalidAdditionalCriteria v)
    {
        out.write_string(id());
    }
}
