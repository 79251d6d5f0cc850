/*
 * Keeps the elements of one hash bucket in a list and finds them by a linear scan using the key's
 * equals. Successful finds, inserts and removals bump a hit counter. Removal refuses a pinned
 * element.
 */
package com.ibm.ejs.util.cache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Vector;

final class Bucket extends Vector
{
    /**
     * Counts successful finds, every insert and every successful removal; a lookup or removal that
     * misses leaves it unchanged.
     */
    private long hitCount;

    private static final TraceComponent tc =
        Tr.register(Bucket.class);

    long getHitCount()
    {
        return hitCount;
    }

    Element findByKey(Object key)
    {
        int index = findIndexByKey(key);

        if (index >= 0) {
            hitCount++;
            return (Element)elementAt(index);
        } else {
            return null;
        }
    }

    Element insertByKey(Object key, Object object)
    {
        Element element = new Element(key, object);
        addElement(element);
        hitCount++;
        return element;
    }

    Element removeByKey(Object key)
    {
        return removeByKey(key, false);
    }

    /**
     * With dropRef the caller's own pin is tolerated, so a pin count of 1 may still be removed,
     * while without it any pin throws IllegalOperationException.
     */
    Element removeByKey(Object key, boolean dropRef)
    {
        int index = findIndexByKey(key);

        Element element = null;
        if (index != -1) {
            element = (Element)elementAt(index);

            // When dropping the caller's own reference, one pin is allowed
            if ((!dropRef && element.pinned > 0) || (dropRef && element.pinned > 1)) {
                throw new IllegalOperationException(key, element.pinned);
            }

            removeElementAt(index);
            hitCount++;
        }

        return element;
    }

    private int findIndexByKey(Object key)
    {
        for (int i = 0; i < size(); i++) {
            Element element = (Element)elementAt(i);
            if (element.key.equals(key)) {
                return i;
            }
        }
        return -1;
    }
}
