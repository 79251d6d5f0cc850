/*
 * Checks when the security cache refreshes an entry and how a failed update behaves inside a
 * transaction, using a subclass whose update hands out increasing numbers. setUp puts a server
 * credential on the collaborator before any cache exists and sets a long default timeout; each
 * test then builds its own cache with a 400 ms timeout.
 */
package com.ibm.ejs.security.util;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl;
import com.ibm.ISecurityLocalObjectBaseL13Impl.CurrentImpl;
import com.ibm.ejs.jts.jts.Current;
import com.ibm.ejs.security.AdminSecurityCollaborator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CacheTest {
    // sets the collaborator's current, which the caches read when made
    static class Collaborator extends AdminSecurityCollaborator {
        static void use(CurrentImpl c) {
            current = c;
        }
    }

    /**
     * updates numbers each fill, so a value of 2 shows that the entry was reloaded exactly once;
     * fail makes update throw instead.
     */
    static class Counting extends Cache {
        int updates;
        boolean fail;

        Counting(long timeout) {
            super(10, timeout, true);
        }

        protected void update(Object key, Entry entry) throws CacheException {
            if (fail)
                throw new CacheException("no entry");
            entry.value = Integer.valueOf(++updates);
        }
    }

    @BeforeAll
    static void setUp() {
        Collaborator.use(new CurrentImpl(new CredentialsImpl("server", "user:r/server", new String[0], 0), null));
        Cache.setDefaultTimeout(600000);
    }

    @Test
    void entryIsRefreshedAfterTimeout() throws Exception {
        Counting c = new Counting(400);
        assertEquals(1, c.get("k"));
        assertEquals(1, c.get("k"));
        // 500 ms is longer than the 400 ms timeout, so the third get must reload the entry.
        Thread.sleep(500);
        assertEquals(2, c.get("k"));
    }

    @Test
    void failedUpdateResumesTransaction() throws Exception {
        Counting c = new Counting(400);
        c.fail = true;
        Current.begin();
        try {
            assertThrows(CacheException.class, () -> c.get("k"));
            // After the update throws, the transaction begun above must still be the thread's
            // current one; the rollback in finally ends it either way.
            assertNotNull(Current.get_control());
        } finally {
            Current.rollback();
        }
    }
}
