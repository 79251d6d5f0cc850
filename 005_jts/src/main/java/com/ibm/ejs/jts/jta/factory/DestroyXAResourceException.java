package com.ibm.ejs.jts.jta.factory;

/**
 * An XAResource could not be released.
 */
public class DestroyXAResourceException extends Exception
{
    public DestroyXAResourceException(Exception cause)
    {
        super(cause.toString(), cause);
    }
}
