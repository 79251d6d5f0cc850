package com.ibm.ejs.util.cache;

/**
 * The operation does not fit the element's pin count.
 */
public class IllegalOperationException extends RuntimeException
{
    public IllegalOperationException(Object key, int pinned)
    {
        super("Illegal operation on " + key + ", pinned " + pinned);
    }
}
