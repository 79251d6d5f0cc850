/*
 * Stores key/object pairs in a fixed array of buckets chosen by key hash, with each bucket's
 * monitor guarding its elements and pin counts and the cache's own monitor guarding the object
 * count. Objects returned by find, insert and findAndFault come back pinned, and unpin both
 * releases the pin and marks the element accessed for the eviction strategy. Before an insert or a
 * fault, trimCache evicts victims chosen by the eviction strategy while the limit strategy reports
 * the hard limit reached. Evicted objects are handed to the discard strategy. The enumerator walks
 * all buckets in index order.
 */
package com.ibm.ejs.util.cache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class Cache
{
    protected FaultStrategy faultStrategy;
    protected LimitStrategy limitStrategy;
    protected EvictionStrategy evictionStrategy;
    protected DiscardStrategy discardStrategy;
    protected Bucket buckets[];
    /**
     * Changed only while holding the cache's own lock, which is separate from any bucket lock;
     * size() reads it without locking.
     */
    protected int numObjects;

    private static final TraceComponent tc =
        Tr.register(Cache.class);

    public Cache(int numBuckets)
    {
        Tr.entry(tc, "<init>");

        buckets = new Bucket[numBuckets];
        for(int i = 0; i < numBuckets; i++)
            buckets[i] = new Bucket();

        Tr.exit(tc, "<init");
    }

    public final int size()
    {
        return numObjects;
    }

    public final void setFaultStrategy(FaultStrategy strategy)
    {
        this.faultStrategy = strategy;
    }

    public final void setLimitStrategy(LimitStrategy policy)
    {
        this.limitStrategy = policy;
    }

    public final void setEvictionStrategy(EvictionStrategy strategy)
    {
        this.evictionStrategy = strategy;
    }

    public final void setDiscardStrategy(DiscardStrategy strategy)
    {
        this.discardStrategy = strategy;
    }

    public boolean contains(Object key)
    {
        Bucket bucket = getBucketForKey(key);

        synchronized(bucket) {
            Element element = bucket.findByKey(key);
            return element != null;
        }
    }

    public Object find(Object key)
    {
        // Find the bucket that contains this cache element
        Bucket bucket = getBucketForKey(key);

        Object object = null;

        // Synchronize on the bucket's contents
        synchronized(bucket) {
            Element element = bucket.findByKey(key);

            if (element != null) {
                // A hit leaves the element pinned, so the caller must unpin it before it can be
                // evicted.
                element.pinned++;
                object = element.object;
            }
        }

        return object;
    }

    public Object findAndFault(Object key) throws FaultException, InsufficientCacheSpaceException
    {
        // Don't trim the cache ahead of time, because the element may already be in the cache.

        // Find the bucket that contains this cache element
        Bucket bucket = getBucketForKey(key);

        Object object = null;

        // Synchronize on the bucket's contents
        synchronized(bucket) {
            Element element = bucket.findByKey(key);

            if (element != null) {
                element.pinned++;
                object = element.object;
                return object;
            }
            else if (faultStrategy == null) {
                return null;
            }
        }

        // If the object was not in the cache, then fault
        // a copy by calling the FaultStrategy

        try {
            // Runs outside the bucket lock, so trimming and the fault itself may block without
            // holding up other users of this bucket.
            trimCache();

            // The faulted-in object is inserted pinned
            object = faultStrategy.faultOnKey(this, key);

            if (object != null) {
                boolean inserted = false;
                synchronized(bucket) {
                    // Another thread may have inserted the key while the bucket was unlocked; in
                    // that case the existing element is pinned and its object returned, and the
                    // freshly faulted object is not stored.
                    Element element = bucket.findByKey(key);
                    if (element == null) {
                        element = bucket.insertByKey(key, object);
                        inserted = true;
                    }
                    element.pinned++;
                    object = element.object;
                }

                if (inserted) {
                    synchronized (this) {
                        numObjects++;
                    }
                }
            }

        } catch (Exception ex) {
            Tr.debug(tc, "findAndFault", ex);
            // Everything thrown after the lookup, including InsufficientCacheSpaceException from
            // trimCache, is wrapped here, carrying the faulted object if one was obtained.
            throw new FaultException(ex, object);
        }

        return object;
    }

    public Object remove(Object key, boolean dropRef)
    {
        // Find the bucket that contains this cache element
        Bucket bucket = getBucketForKey(key);

        Object object = null;

        // Synchronize on the bucket's contents
        synchronized(bucket) {
            // Throws IllegalOperationException to the caller if the element is pinned beyond what
            // dropRef allows.
            Element element = bucket.removeByKey(key, dropRef);
            object = element != null ? element.object : null;
        }

        if (object != null) {
            synchronized (this) {
                numObjects--;
            }
        }

        return object;
    }

    public void insert(Object key, Object object) throws InsufficientCacheSpaceException
    {
        // Insert does not look for an existing element with the same key; the new element starts
        // with one pin held by the caller.
        trimCache();

        Bucket bucket = getBucketForKey(key);
        synchronized(bucket) {
            Element element = bucket.insertByKey(key, object);
            element.pinned++;
        }

        synchronized (this) {
            numObjects++;
        }
    }
    public void pin(Object key)
    {
        Bucket bucket = getBucketForKey(key);
        synchronized(bucket) {
            Element element = bucket.findByKey(key);
            if (element == null) {
                throw new NoSuchObjectException(key);
            } else {
                element.pinned++;
            }
        }
    }

    public void unpin(Object key)
    {
        Bucket bucket = getBucketForKey(key);

        synchronized(bucket) {
            Element element = bucket.findByKey(key);

            if (element == null) {
                throw new NoSuchObjectException(key);
            } else if (element.pinned < 1) {
                throw new IllegalOperationException(key, element.pinned);
            } else {
                element.pinned--;
                // The background LRU sweep clears this flag, so an element unpinned since the last
                // sweep is not chosen as a victim on that sweep.
                element.accessed = true;
            }
        }
    }

    public final Enumeration enumerateElements()
    {
        return new Enumerator();
    }

    protected final Bucket getBucketForKey(Object key)
    {
        // Masking the sign bit keeps the index non-negative: a hashCode of -7 becomes 2147483641,
        // and 2147483641 % 9 = 4.
        return buckets[(key.hashCode() & Integer.MAX_VALUE) % buckets.length];
    }

    protected void trimCache() throws InsufficientCacheSpaceException
    {
        if ((limitStrategy != null) && (evictionStrategy != null)) {
            // Repeats until the limit strategy reports room. A null victim ends the loop with
            // InsufficientCacheSpaceException; with the background LRU strategy, getVictim may
            // first block until the next sweep.
            while (limitStrategy.hardLimitReached(this)) {
                Object victim = evictionStrategy.getVictim(this);
                if (victim != null) {
                    evictObject(victim);
                } else {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "Insufficient space, current size: " + size());
                    throw new InsufficientCacheSpaceException();
                }
            }
        }
    }

    /**
     * Returns true only when the element was found, was unpinned, and the discard strategy did not
     * throw. A discard failure still counts the element as removed.
     */
    protected boolean evictObject(Object victim)
    {
        Bucket bucket = getBucketForKey(victim);
        Element element = null;

        try {
            synchronized (bucket) {
                // Without dropRef any pin makes removeByKey throw, which the catch below turns
                // into a false result.
                element = bucket.removeByKey(victim);
                if (element != null) {
                    synchronized (this) {
                        numObjects--;
                    }

                    if (discardStrategy != null) {
                        try {
                            discardStrategy.discardObject(this, element.key, element.object);
                        } catch (Exception ex) {
                            Tr.warning(tc, "Exception thrown by discard strategy {0} {1}", new Object[]{element, ex});
                            element = null;
                        }
                    }
                }
            }
        } catch (IllegalOperationException ex) {
            // The element is still pinned and cannot be evicted
            element = null;
        }

        return (element != null);
    }

    /**
     * Visits non-empty buckets in index order, taking each bucket's own enumeration under that
     * bucket's lock only while obtaining it, so the iteration is not a snapshot of the whole
     * cache.
     */
    final class Enumerator implements Enumeration
    {
        private int bucketIndex;
        private Enumeration bucketContents;

        public boolean hasMoreElements()
        {
            if ((bucketContents != null) && bucketContents.hasMoreElements())
                return true;
            else
                return findNextBucket();
        }

        public Object nextElement()
        {
            if (((bucketContents != null) && bucketContents.hasMoreElements()) || findNextBucket()) {
                for (;;) {
                    try {
                        return bucketContents.nextElement();
                    } catch (NoSuchElementException e) {
                        // A bucket emptied between the check and this fetch is skipped by moving
                        // on to the next non-empty bucket.
                        if (!findNextBucket()) {
                            throw new NoSuchElementException();
                        }
                    }
                }
            } else {
                throw new NoSuchElementException();
            }
        }

        private boolean findNextBucket()
        {
            // Cleared first so that, once every bucket has been visited, later calls report no
            // more elements.
            bucketContents = null;

            while (bucketIndex < buckets.length) {
                Bucket bucket = buckets[bucketIndex++];
                synchronized (bucket) {
                    if (!bucket.isEmpty()) {
                        bucketContents = bucket.elements();
                        return true;
                    }
                }
            }

            return false;
        }
    }
}
