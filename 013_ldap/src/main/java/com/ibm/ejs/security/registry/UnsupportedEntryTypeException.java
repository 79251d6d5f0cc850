/*
 * A RegistryException; getAssociatedEntries throws it, with the kind as message, for any kind but
 * "user".
 */
package com.ibm.ejs.security.registry;

public class UnsupportedEntryTypeException extends RegistryException
{
    public UnsupportedEntryTypeException()
    {
    }

    public UnsupportedEntryTypeException(String msg)
    {
        super(msg);
    }
}
