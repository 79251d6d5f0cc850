// Stands in for the ORB security service's extended security interfaces.
package com.ibm.IExtendedSecurity;

// who a credential maps to in another mechanism's realm
public final class PrincipalSecurityInfo implements org.omg.CORBA.portable.IDLEntity
{
    public String security_name;
    public String realm;
    public byte[] token;

    public PrincipalSecurityInfo(String security_name, String realm, byte[] token)
    {
        this.security_name = security_name;
        this.realm = realm;
        this.token = token;
    }
}
