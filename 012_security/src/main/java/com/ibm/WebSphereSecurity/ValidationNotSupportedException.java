/*
 * Checked CORBA user exception carrying no fields and no message.
 */
package com.ibm.WebSphereSecurity;

public final class ValidationNotSupportedException extends org.omg.CORBA.UserException
{
    public ValidationNotSupportedException()
    {
    }
}
