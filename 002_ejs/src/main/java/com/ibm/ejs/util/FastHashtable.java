package com.ibm.ejs.util;

import java.util.Hashtable;

/**
 * A hash table split into a fixed number of buckets, each a Hashtable
 * with its own monitor, so that threads using different buckets do not
 * wait for each other. getLock gives a key's bucket, so that a caller can
 * make a get and a put on that key atomic.
 */
public class FastHashtable
{
    private Hashtable[] buckets;

    public FastHashtable(int nBuckets)
    {
        buckets = new Hashtable[nBuckets];
        for (int i = 0; i < nBuckets; i++)
            buckets[i] = new Hashtable();
    }

    private Hashtable bucket(Object key)
    {
        return buckets[(key.hashCode() & 0x7fffffff) % buckets.length];
    }

    public Object getLock(Object key)
    {
        return bucket(key);
    }

    public Object get(Object key)
    {
        return bucket(key).get(key);
    }

    public Object put(Object key, Object value)
    {
        return bucket(key).put(key, value);
    }

    public Object remove(Object key)
    {
        return bucket(key).remove(key);
    }
}
