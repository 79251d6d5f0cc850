package com.ibm.ejs.util.cache;

/**
 * Supplies the object for a key that is not in the cache, or null.
 */
public interface FaultStrategy
{
    public Object faultOnKey(Cache cache, Object key) throws Exception;
}
