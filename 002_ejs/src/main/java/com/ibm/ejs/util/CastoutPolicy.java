package com.ibm.ejs.util;

/**
 * Told of each element an LRUCache pushes out.
 */
public interface CastoutPolicy
{
    public void castout(LRUCacheElement ele);
}
