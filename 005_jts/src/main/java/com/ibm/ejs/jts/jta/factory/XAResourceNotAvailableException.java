package com.ibm.ejs.jts.jta.factory;

/**
 * The resource manager cannot be reached, or its driver is absent.
 */
public class XAResourceNotAvailableException extends Exception
{
    public XAResourceNotAvailableException(Exception cause)
    {
        super(cause.toString(), cause);
    }
}
