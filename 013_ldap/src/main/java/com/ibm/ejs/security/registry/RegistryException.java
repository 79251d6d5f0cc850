/*
 * Checked base of NoSuchEntry, RegistryError and UnsupportedEntryType exceptions, with an optional
 * message.
 */
package com.ibm.ejs.security.registry;

/**
 * A user registry failure.
 */
public class RegistryException extends Exception
{
    public RegistryException()
    {
    }

    public RegistryException(String msg)
    {
        super(msg);
    }
}
