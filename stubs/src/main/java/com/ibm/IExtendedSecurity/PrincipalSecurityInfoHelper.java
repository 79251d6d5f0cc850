// Stands in for the ORB security service's extended security interfaces.
package com.ibm.IExtendedSecurity;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class PrincipalSecurityInfoHelper
{
    public static PrincipalSecurityInfo read(InputStream in)
    {
        String name = in.read_string();
        String realm = in.read_string();
        byte[] token = new byte[in.read_ulong()];
        in.read_octet_array(token, 0, token.length);
        return new PrincipalSecurityInfo(name, realm, token);
    }

    public static void write(OutputStream out, PrincipalSecurityInfo v)
    {
        out.write_string(v.security_name);
        out.write_string(v.realm);
        out.write_ulong(v.token.length);
        out.write_octet_array(v.token, 0, v.token.length);
    }
}
