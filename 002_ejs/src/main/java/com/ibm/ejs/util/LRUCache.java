package com.ibm.ejs.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A cache of at most capacity elements. A put beyond that removes the
 * least recently used element and hands it to the castout policy.
 */
public class LRUCache
{
    private static final TraceComponent tc = Tr.register(LRUCache.class);

    private int capacity;
    private CastoutPolicy policy;
    // in access order, least recently used first
    private LinkedHashMap map = new LinkedHashMap(16, 0.75f, true);

    public LRUCache(int capacity, CastoutPolicy policy)
    {
        this.capacity = capacity;
        this.policy = policy;
    }

    public synchronized Object get(Object key)
    {
        return map.get(key);
    }

    public synchronized Object put(Object key, LRUCacheElement ele)
    {
        ele.key = key;
        Object old = map.put(key, ele);
        if (map.size() > capacity) {
            Iterator it = map.values().iterator();
            LRUCacheElement eldest = (LRUCacheElement) it.next();
            it.remove();
            policy.castout(eldest);
        }
        return old;
    }

    public synchronized Object remove(Object key)
    {
        return map.remove(key);
    }

    /**
     * The elements as they are now; the cache may be changed while
     * the enumeration is read.
     */
    public synchronized Enumeration elements()
    {
        return new Vector(map.values()).elements();
    }

    public synchronized int size()
    {
        return map.size();
    }

    public synchronized void dump()
    {
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Tr.dump(tc, "  " + e.getKey() + " -> " + e.getValue());
        }
    }
}
