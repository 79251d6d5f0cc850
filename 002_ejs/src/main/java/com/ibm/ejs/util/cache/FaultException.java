package com.ibm.ejs.util.cache;

/**
 * Faulting an object into the cache failed.
 */
public class FaultException extends Exception
{
    public FaultException(Exception cause, Object object)
    {
        super("Fault failed, object " + object, cause);
    }
}
