package com.ibm.ejs.util.cache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.ASSERT;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * Runs as a daemon thread that sweeps the cache every sweepInterval milliseconds and refills a
 * stack of victim keys; getVictim pops from that stack. One instance serves one cache and holds
 * its own monitor while swapping or popping victims.
 */
public final class BackgroundLruEvictionStrategy extends Thread
    implements EvictionStrategy
{
    private final Cache cache;
    private long sweepInterval;
    private Stack victims = new Stack();

    private static final TraceComponent tc =
        Tr.register(BackgroundLruEvictionStrategy.class);

   /**
    * LRU algorithm (implemented by LRU thread) dictates that the
    * object with the least recent access is removed first
    * when the cache fills.  Each time the LRU thread runs, it will
    * collect a list of all the objects in the cache
    * that have not been accessed since the last time it ran;
    * it will record this list in the victim stack, and
    * then sort of "flip a bit" for rest of the list.  Each
    * time the cache is asked to pick a victim, it pops one off
    * this stack to evict.  However, if the stack is
    * empty and the LRU thread is running, then this means that
    * there is no "least recently used" victim, which may occur if
    * EVERY element in the cache was accessed between two runs
    * of the LRU thread.  In this case, <code>getVictim</code> must
    * wait for the LRU thread to run. Note that if there is no
    * LRU thread running, <code>getVictim</code> should return
    * <code>null</code> instead of waiting for the nonexistent thread to run.
    */
    public BackgroundLruEvictionStrategy(Cache cache, long sweepInterval)
    {
        Tr.entry(tc, "<init>");
        this.cache = cache;
        this.sweepInterval = sweepInterval;
        // Daemon, so a sleeping sweeper never keeps the JVM from exiting.
        setDaemon(true);
        setName("BackgroundLruEvictionStrategy");
        Tr.exit(tc, "<init>");
    }

    public void run()
    {
        Tr.entry(tc, "run");

        // Only an interrupt ends the loop; any other exception is logged and the next sweep starts
        // after the usual sleep.
        while (true)
        {
            try {
                Tr.debug(tc, "BackgroundLruEvictionStrategy going to sleep");

                // Go to sleep
                sleep(sweepInterval);

                Tr.debug(tc, "BackgroundLruEvictionStrategy waking up");

                // This next bit is the core of the LRU algorithm.  We're
                // going to add all the elements that have not been
                // accessed to the new victims stack.  We will then
                // "flip the bit" for all the rest of the entries

                Stack newVictims = new Stack();
                // Buckets are locked only while their contents are picked up, so elements can be
                // added, removed or re-pinned while this walk runs.
                Enumeration elements = cache.enumerateElements();

                for (Element element = null; elements.hasMoreElements(); ) {
                    try {
                        // A bucket can shrink between hasMoreElements and nextElement; the sweep
                        // then stops early and publishes what it has collected.
                        element = (Element)elements.nextElement();
                    } catch (NoSuchElementException ne) {
                        break;
                    }

                    // The accessed flag is set by unpin. Clearing it here means an element becomes
                    // a victim only after a whole interval with no unpin.
                    if (element.accessed) {
                        element.accessed = false;
                    } else if (cache.limitStrategy.softLimitReached(cache)) {
                        // Evict right away; keep as a victim only if it could not be evicted
                        if (!cache.evictObject(element.key)) {
                            // A key whose eviction failed, for example because it is still pinned,
                            // stays a candidate for getVictim.
                            newVictims.push(element.key);
                        }
                    } else {
                        newVictims.push(element.key);
                    }
                }

                // The previous stack is replaced, not merged, so unused old victims are dropped.
                // notifyAll wakes callers blocked in getVictim.
                synchronized (this) {
                    victims = newVictims;
                    notifyAll();
                }
            } catch (InterruptedException ie) {
                Tr.warning(tc, "LRU thread was interrupted. Terminating. {0}", new Object[]{ie});
                Tr.exit(tc, "run");
                return;
            } catch (Exception e) {
                Tr.warning(tc, "Caught an exception during LRU sweep {0} {1}", new Object[]{this, e});
            }
        }
    }

    /**
     * Pops the next victim key. The key may already have left the cache or been pinned since the
     * sweep, so evicting it can fail. If the stack is empty, this waits for the next sweep while
     * the thread is alive and otherwise returns null. An interrupt while waiting also ends in null
     * if nothing arrived.
     */
    public synchronized Object getVictim(Cache cache)
    {
        try {
            Tr.entry(tc, "getVictim");

            if (!victims.empty()) {
                return victims.pop();
            }

            // False before start() and after the thread ends, so trimCache then fails at once
            // instead of blocking forever.
            if (isAlive()) {
                try {
                    Tr.debug(tc, "Victim list is empty; waiting for LRU thread to run");
                    wait();
                } catch (InterruptedException e) {
                    Tr.event(tc, "Interrupted while waiting for LRU thread", e);
                }

                if (!victims.empty()) {
                    return victims.pop();
                }
            }

            return null;
        } finally {
            Tr.exit(tc, "getVictim");
        }
    }

    /**
     * Demo: fills the cache to its hard limit with the sweeper not yet running, then starts it and
     * waits for the size to drop to 15 or below.
     */
    public static void main(String[] args)
    {
        try {
            // Create a 9-bucket cache
            Cache cache = new Cache(9);
            // The demo relies on this strategy letting exactly 20 elements in, as asserted when an
            // insert fails.
            cache.setLimitStrategy(new SimpleLimitStrategy(15, 20));

            BackgroundLruEvictionStrategy ev = new BackgroundLruEvictionStrategy(cache, 1000L);
            cache.setEvictionStrategy(ev);

            // Set up a date formatter for pretty printing
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSSS");

            // Insert 15 elements
            for (int i = 0; i < 15; i++) {
                String key = Integer.toString(i);
                String val = sdf.format(new Date());
                System.out.println("Inserting (" + key + ", " + val + ")");
                cache.insert(key, val);
                // insert leaves the element pinned once; without this unpin it could never be
                // evicted.
                cache.unpin(key);                    // make sure object can be evicted
            }
            System.out.println("---- There are " + cache.size() + " elements in the cache");
            ASSERT.isTrue(cache.size() == 15, "testCache.size() == 15");

            // Find and release all the elements in the cache e.g. makes them all _recently_used_
            for (int i = 14; i >= 0; i--) {
                String key = Integer.toString(i);
                String object = (String)cache.find(key);
                System.out.println("Found (" + key + ", " + object + ")");
                // find pins the element; unpinning releases it and marks it accessed.
                cache.unpin(key);
            }
            System.out.println("---- There are still " + cache.size() + " elements in the cache");
            ASSERT.isTrue(cache.size() == 15, "testCache.size() == 15");

            // Try to find some elements that are not in the cache; check that they return null
            for (int n = 29; n >= 15; n--) {
                String key = Integer.toString(n);
                String object = (String)cache.find(key);
                System.out.println("Found (" + key + ", " + object + ")");
                ASSERT.isTrue(object == null, "object == null");
            }
            System.out.println("---- There are still " + cache.size() + " elements in the cache");
            ASSERT.isTrue(cache.size() == 15, "testCache.size() == 15");

            // Insert more element.  Note over capacity is 20, which is why it should only
            // take 5 elements, even though we are trying to insert 15
            for (int i = 15; i < 30; i++) {
                String key = Integer.toString(i);
                String val = sdf.format(new Date());
                try {
                    System.out.println("Inserting (" + key + ", " + val + ")");
                    cache.insert(key, val);
                    cache.unpin(key);
                } catch (InsufficientCacheSpaceException e) {
                    // With the sweeper not started, getVictim returns null immediately, so
                    // trimCache throws instead of waiting.
                    System.out.println("!!!! Cache is full");
                    ASSERT.isTrue(cache.size() == 20, "testCache.size() == 20");
                    break;
                }
            }
            System.out.println("---- There are now " + cache.size() + " elements in the cache");

            // Sleep for a little while, hoping that the LRU thread will evict the stale entries
            ev.start();
            try {
                do {
                    System.out.println("Sleeping...");
                    Thread.sleep(1000L);
                    System.out.println(">>>> There are now " + cache.size() + " elements in the cache");
                } while (cache.size() > 15);
            } catch (InterruptedException e) {
                System.out.println(e);
            }

            // Print out the records in the cache.  This should end up showing only about 15 entries
            for (int n = 0; n < 30; n++) {
                String key = Integer.toString(n);
                String object = (String)cache.find(key);
                System.out.println("Found (" + key + ", " + object + ")");
            }
            System.out.println("---- There are " + cache.size() + " elements in the cache");

        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
