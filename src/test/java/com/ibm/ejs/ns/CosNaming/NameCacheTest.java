package com.ibm.ejs.ns.CosNaming;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NameCacheTest {

    // A sub-context is made in the store only, so an unpopulated cache must ask the store.
    @Test
    void unpopulatedCacheDefersToStore() throws Exception {
        NameCache c = new NameCache("p", new EJBDataStore("p", null, null, null));
        c.create_context("c1", "p", "child");
        assertTrue(c.list().hasMoreElements());
        assertThrows(DataStore.NotEmptyException.class, () -> c.destroy(false));
    }

    // A sub-context made after the cache was populated must still keep the context from being destroyed.
    @Test
    void populatedCacheSeesANewSubContext() throws Exception {
        NameCache c = new NameCache("q", new EJBDataStore("q", null, null, null));
        c.setContextHome(null);
        assertFalse(c.list().hasMoreElements());
        c.create_context("c2", "q", "child");
        assertTrue(c.list().hasMoreElements());
        assertThrows(DataStore.NotEmptyException.class, () -> c.destroy(false));
    }
}
