/*
 * Checked exception that carries only the message it passes to Exception.
 */
package com.ibm.ejs.security.auth;

public class CredentialMapFailedException extends Exception
{
    public CredentialMapFailedException(String msg)
    {
        super(msg);
    }
}
