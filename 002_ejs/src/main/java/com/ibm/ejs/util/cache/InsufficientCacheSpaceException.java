package com.ibm.ejs.util.cache;

/**
 * The cache is at its hard limit and no victim could be evicted.
 */
public class InsufficientCacheSpaceException extends Exception
{
    public InsufficientCacheSpaceException()
    {
        super();
    }
}
