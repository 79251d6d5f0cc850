package com.ibm.ejs.dbm.cache;

import com.ibm.ejs.dbm.jdbcext.PrepStmtCacheElement;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.CastoutPolicy;
import com.ibm.ejs.util.locking.LockTable;

import java.util.Hashtable;

/**
 * Each key maps to a bucket lock that remembers one key, so the cache keeps at most one element
 * per bucket and a new key evicts the bucket's previous one.
 */
public class PrepStmtCache
{
    // trace component
    private static TraceComponent tc = Tr.register( PrepStmtCache.class );

    // bucket locks guarding the cache; each lock remembers the key it currently holds
    LockTable lockTable;    
    CastoutPolicy castoutPolicy;
    // map of keys versus cached prepared statement elements
    Hashtable elements;
    int maxSize;

    public PrepStmtCache( int size, CastoutPolicy castoutPolicy )
    {
        // Initial capacity is a tenth of the maximum, e.g. 100 gives 10; sizes below 10 give 0.
        elements = new Hashtable( (size/10) );
        this.maxSize = size;
        this.castoutPolicy = castoutPolicy;
        lockTable = new LockTable(size, new PrepStmtLockFactory());
    }

    //  Writes an entry to the cache while holding the bucket lock;
    //  any element displaced by a collision is cast out
    public void put( Object key, PrepStmtCacheElement ele )
    {
        PrepStmtLock lock = (PrepStmtLock) lockTable.getLock(key);
        PrepStmtCacheElement old = null;
        synchronized ( lock )
        {
            // The bucket's remembered key decides: the same key means a duplicate, a different key
            // means eviction.
            Object oldKey = lock.getKey();
            if ( null != oldKey )
            {
                if (oldKey.equals(key) )
                {    
                    Tr.event( tc, "Try to insert duplicate elements." );
                    // The existing element stays; a different new element is cast out, not stored.
                    if ( elements.get( key ) != ele )
                    {
                        castoutPolicy.castout( ele );
                    }
                    return; // duplicates are not allowed.
                }
                else
                {
                    Tr.event( tc, "key collision" );
                    Tr.event( tc, "old key: ", oldKey );
                    Tr.event( tc, "new Key: ", key );
                    // This can find no mapping when the element was already dropped from the map.
                    old = (PrepStmtCacheElement)elements.remove( oldKey );
                    if ( null != old )
                    {
                        Tr.event( tc, "cast out the element in cache..." );
                        castoutPolicy.castout( old );
                    }
                    else
                    {
                        Tr.event( tc, "No mapping found ... " );
                    }
                }
            }
            Tr.event( tc, "insert new element to the cache" );
            // An element already mapped under this key is cast out rather than dropped silently.
            old = (PrepStmtCacheElement)elements.put( key, ele );
            if ( null != old )
            {
                Tr.event( tc, "cast out the element in cache due to key collision ..." );
                castoutPolicy.castout( old );
            }
            Tr.event( tc, "update bucket key" );
            // Remembering the key lets the next put on this bucket detect a duplicate or a
            // collision.
            lock.assignKey( key );
        }
    }

    //  Synchronized method that removes an entry from the prepStmt cache
    public void remove( Object key )
    {
        PrepStmtLock lock = (PrepStmtLock)lockTable.getLock(key);

        synchronized ( lock )
        {
            // The removed element is not passed to the castout policy.
            PrepStmtCacheElement res = (PrepStmtCacheElement)elements.remove( key );
            if ( key.equals( lock.getKey() ) )
            {
                lock.assignKey( null );
            }
        }                
    }

    /*
    * size
    *
    * Returns the size of the cache
    */
    public int size()
    {
        // Read without any bucket lock, so concurrent puts and removes may make it stale.
        return elements.size();
    }


    //  Synchronized method that reads the statement from cache map
    public Object get( Object key )
    {
        PrepStmtLock lock = (PrepStmtLock) lockTable.getLock(key);

        synchronized ( lock )
        {
            PrepStmtCacheElement res = (PrepStmtCacheElement)elements.get( key );
            // A hit also requires the element's own key to equal the requested key.
            if ( null != res && res.getKey().equals( key ))
            {
                Tr.event( tc, "prep stmt cache hit ...");              
                return res;
            }
            return null;
        }
    }
}
