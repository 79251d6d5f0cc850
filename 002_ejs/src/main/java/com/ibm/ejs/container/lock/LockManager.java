package com.ibm.ejs.container.lock;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Hashtable;

/**
 * Holds one owner per lock name. The owner locking again is a no-op, an
 * unlock by anyone else is a no-op, and other lockers wait until the name
 * is free.
 */
public class LockManager {
    private static final TraceComponent tc = Tr.register(LockManager.class);

    private Hashtable owners = new Hashtable();

    public synchronized void lock(Object name, Locker owner, int mode) throws InterruptedException {
        Tr.entry(tc, "lock", new Object[] { name, owner });
        Object current;
        while ((current = owners.get(name)) != null && current != owner) {
            wait();
        }
        // A null owner (no transaction) holds nothing.
        if (owner != null)
            owners.put(name, owner);
        Tr.exit(tc, "lock");
    }

    public synchronized void unlock(Object name, Locker owner) {
        Tr.entry(tc, "unlock", new Object[] { name, owner });
        if (owner != null && owners.get(name) == owner) {
            owners.remove(name);
            notifyAll();
        }
        Tr.exit(tc, "unlock");
    }
}
