package com.ibm.ejs.util.cache;

/**
 * Limits by number of elements: the soft limit is passed above soft
 * elements, the hard limit is reached at hard elements.
 */
public class SimpleLimitStrategy implements LimitStrategy
{
    private int soft;
    private int hard;

    public SimpleLimitStrategy(int soft, int hard)
    {
        this.soft = soft;
        this.hard = hard;
    }

    public boolean softLimitReached(Cache cache)
    {
        return cache.size() > soft;
    }

    public boolean hardLimitReached(Cache cache)
    {
        return cache.size() >= hard;
    }
}
