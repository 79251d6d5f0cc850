package com.ibm.ejs.security;

import com.ibm.ISecurityLocalObjectBaseL13Impl.CurrentImpl;
import com.ibm.ISecurityUtilityImpl.StringBytesConversion;

import org.omg.Security.CredentialType;
import org.omg.SecurityLevel2.Credentials;

/**
 * The ORB security service of this process: security is enabled once the
 * service has handed over its current.
 */
public class SecurityContext
{
    private static CurrentImpl current = null;

    public static void setCurrent(CurrentImpl c)
    {
        current = c;
    }

    public static boolean isSecurityEnabled()
    {
        return current != null;
    }

    public static CurrentImpl getCurrent()
    {
        return current;
    }

    /**
     * The public name of the invocation credential, else of the first
     * received credential; null when there is neither.
     */
    public static String getCallerName()
    {
        if (current == null)
            return null;
        try {
            Credentials c = current.get_credentials(CredentialType.SecInvocationCredentials);
            if (c == null)
                c = current.received_credentials()[0];
            if (c == null)
                return null;
            return StringBytesConversion.getConvertedString(c.get_attributes(SecurityCollaborator.publicAttr)[0].value);
        } catch (Exception e) {
            return null;
        }
    }
}
