/*
 * Checked CORBA user exception with no fields; WSRegistryImpl.authenticate declares it.
 */
package com.ibm.WebSphereSecurity;

public final class AuthenticationNotSupportedException extends org.omg.CORBA.UserException
{
    public AuthenticationNotSupportedException()
    {
    }
}
