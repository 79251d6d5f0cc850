package com.ibm.ejs.util.cache;

/**
 * Called with each object evicted from the cache.
 */
public interface DiscardStrategy
{
    public void discardObject(Cache cache, Object key, Object object) throws Exception;
}
