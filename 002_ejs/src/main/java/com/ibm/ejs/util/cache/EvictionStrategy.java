package com.ibm.ejs.util.cache;

/**
 * Picks the key of the next element to evict, or null if there is none.
 */
public interface EvictionStrategy
{
    public Object getVictim(Cache cache);
}
