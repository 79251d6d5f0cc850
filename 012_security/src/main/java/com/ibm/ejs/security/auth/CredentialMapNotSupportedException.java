/*
 * Checked exception that carries only the message it passes to Exception.
 */
package com.ibm.ejs.security.auth;

public class CredentialMapNotSupportedException extends Exception
{
    public CredentialMapNotSupportedException(String msg)
    {
        super(msg);
    }
}
