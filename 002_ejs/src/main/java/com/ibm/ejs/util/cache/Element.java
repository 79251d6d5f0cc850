package com.ibm.ejs.util.cache;

/**
 * One cache entry. Its fields are guarded by the lock of the bucket that
 * holds it.
 */
class Element
{
    Object key;
    Object object;
    int pinned;
    boolean accessed;

    Element(Object key, Object object)
    {
        this.key = key;
        this.object = object;
    }
}
