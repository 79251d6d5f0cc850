package com.ibm.ejs.util.cache;

/**
 * The key is not in the cache.
 */
public class NoSuchObjectException extends RuntimeException
{
    public NoSuchObjectException(Object key)
    {
        super("No such object: " + key);
    }
}
