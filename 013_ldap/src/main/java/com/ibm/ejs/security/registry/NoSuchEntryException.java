/*
 * A RegistryException; getAssociatedEntries throws it for an id outside the realm's user prefix.
 */
package com.ibm.ejs.security.registry;

public class NoSuchEntryException extends RegistryException
{
    public NoSuchEntryException()
    {
    }

    public NoSuchEntryException(String msg)
    {
        super(msg);
    }
}
