package com.ibm.ejs.util.cache;

/**
 * Past the soft limit the LRU sweep evicts at once; at the hard limit an
 * insert must first evict.
 */
public interface LimitStrategy
{
    public boolean softLimitReached(Cache cache);

    public boolean hardLimitReached(Cache cache);
}
