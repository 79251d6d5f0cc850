// Stands in for the ORB security service's old-shape OMG SecurityLevel2 module.
package org.omg.SecurityLevel2;

import com.ibm.IExtendedSecurityPriv._CredentialsStub;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public abstract class CredentialsHelper
{
    public static Credentials read(InputStream in)
    {
        return (Credentials) in.read_Object(_CredentialsStub.class);
    }

    public static void write(OutputStream out, Credentials v)
    {
        out.write_Object(v);
    }
}
