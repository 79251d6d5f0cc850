/*
 * Checks a pool made by PoolManager.create with a maximum of 2: a third put goes at once to the
 * discard strategy, and destroy discards the rest newest first and leaves get returning null.
 */
package com.ibm.ejs.util.opool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class PoolTest {

    @Test
    void keepsAtMostMaxAndDiscardsTheRest() {
        final Vector discarded = new Vector();
        Pool p = PoolManager.create(0, 2, new DiscardStrategy() {
            public void discard(Object o) { discarded.addElement(o); }
        });
        p.put("a");
        p.put("b");
        p.put("c");
        assertEquals(Arrays.asList("c"), discarded);
        p.destroy();
        assertEquals(Arrays.asList("c", "b", "a"), discarded);
        assertNull(p.get());
    }
}
