/*
 * Checked CORBA user exception with no fields; WSRegistryImpl.authenticate declares it.
 */
package com.ibm.WebSphereSecurity;

public final class AuthenticationFailedException extends org.omg.CORBA.UserException
{
    public AuthenticationFailedException()
    {
    }
}
