/*
 * Keeps a two-generation cache whose entry values are filled in by a subclass's update method, and
 * ages entries on a periodic alarm. A shared Alarm fires every half timeout and calls mark on each
 * registered cache. mark flags each primary entry, and an entry still flagged on the next pass
 * moves to the secondary table. get looks in the primary table, then promotes from the secondary
 * table, then creates a flagged placeholder, and refreshes any flagged entry before returning its
 * value. setDefaultTimeout must run before any constructor or registration that reads
 * defaultAlarm.
 */
package com.ibm.ejs.security.util;

import com.ibm.IExtendedSecurityPriv.Current;
import com.ibm.WebSphereSecurity.Credential;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.ras.TraceElement;
import com.ibm.ejs.security.SecurityCollaborator;
import com.ibm.ejs.util.am.AlarmListener;
import com.ibm.ejs.util.am.AlarmManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CosTransactions.Control;
import org.omg.Security.CredentialType;
import org.omg.Security.InvalidCredentialType;
import org.omg.SecurityLevel2.Credentials;
import org.omg.SecurityLevel2.CurrentOperations;
import org.omg.SecurityLevel2.InvalidCredential;

public abstract class Cache
    implements AlarmListener
{
    /**
     * Primary generation: entries inserted, or used since the last mark pass.
     */
    private Hashtable table;
    /**
     * Older generation; entries here stay marked, so a get that promotes one back also refreshes
     * it.
     */
    private Hashtable secondaryTable;
    /**
     * When true, each mark pass empties the secondary table first, so an entry unused for two
     * passes is dropped.
     */
    private boolean wipeCache;
    protected static Alarm defaultAlarm;
    /**
     * Static, so each new Cache overwrites it for all instances.
     */
    protected static Current current;

    static class Alarm
        implements AlarmListener
    {
        private Vector alarms;
        private long timeout;

        public void addAlarmListener(AlarmListener al)
        {
            alarms.addElement(al);
        }

        public Alarm(long timeout)
        {

            alarms = new Vector();
            // fires twice per timeout period
            this.timeout = timeout / 2;
            // Notifies the still-empty listener list and schedules the first real firing; each
            // firing schedules the next, so the alarm repeats.
            alarm(null);

        }

        public void alarm(Object action)
        {

            for (int i = 0; i < alarms.size(); i++)
            {
                ((AlarmListener)alarms.elementAt(i)).alarm(action);
            }

            AlarmManager.create(timeout, this);

        }

        public long getTimeout()
        {
            // Undoes the halving; an odd timeout such as 5 is stored as 2 and reported as 4, so a
            // later request for 5 will not match it.
            return timeout * 2;
        }

    }

    public static class Entry
    {
        public Object value;
        /**
         * Set means stale or unused since the last mark pass; get refreshes the value and clears
         * it.
         */
        public boolean marked = false;
        public int timesAccessed;
    }

    public Cache(int size, long timeout, boolean wipeCache)
    {
        table = new Hashtable(size);
        secondaryTable = new Hashtable(size);
        this.wipeCache = wipeCache;
        addAlarmListener(this, timeout);
        current = SecurityCollaborator.getCurrent();
    }

    public Cache(int size, boolean wipeCache)
    {
        // Needs defaultAlarm, so setDefaultTimeout must have been called.
        this(size, defaultAlarm.getTimeout(), wipeCache);
    }

    public void remove(Object key) throws CacheException
    {
        // Clears the key from both generations; an absent key is ignored.
        if(table.containsKey(key))
        {
            table.remove(key);
        }
        if(secondaryTable.containsKey(key))
        {
            secondaryTable.remove(key);
        }
    }

    public Object get(Object key) throws CacheException
    {
        if(tc.isDebugEnabled()) Tr.entry(tc, "get", key);

        Entry result = (Entry)table.get(key);

        if (result == null)
        {
            result = (Entry)secondaryTable.get(key);
            if (result == null)
            {
                // Rechecked under the table lock so threads missing the same key share one
                // placeholder.
                synchronized(table)
                {
                    result = (Entry)table.get(key);
                    if (result == null)
                    {
                        // The placeholder has a null value and is marked, so the refresh below
                        // fills it through update.
                        result = new Entry();
                        result.marked = true;
                        table.put(key, result);
                    }
                }
            }
            else
            {
                // Promoted back to primary; it is still marked, so it is refreshed below.
                table.put(key, result);
                secondaryTable.remove(key);
            }
        }

        // marked entries are refreshed under the server's own credentials, outside any transaction
        if (result.marked)
        {
            synchronized (result)
            {
                if (result.marked)
                {
                    Credentials oldCred = null;
                    try
                    {
                        // If the own credentials cannot be obtained, the exceptions are swallowed
                        // and oldCred stays null.
                        oldCred = SecurityCollaborator.pushInvocationCredential(((CurrentOperations)current).get_credentials(CredentialType.SecOwnCredentials));
                    } catch (InvalidCredentialType ect) {
                    } catch (InvalidCredential ec) {
                    }

                    try
                    {
                        Control oldSpot = SecurityCollaborator.suspendTransaction();
                        try
                        {
                            update(key, result);
                        } finally {
                            SecurityCollaborator.resumeTransaction(oldSpot);
                        }
                        // Cleared only after update returns; if update throws, the entry stays
                        // marked, the next get retries, and the CacheException reaches the caller.
                        result.marked = false;
                    } finally {
                        try
                        {
                            SecurityCollaborator.popInvocationCredential(oldCred);
                        } catch (InvalidCredentialType ect) {
                        } catch (InvalidCredential ec) {
                        }
                    }
                }
            }
        }
        return result.value;
    }

    public void insert(Object key, Credential cred)
    {
        if(tc.isDebugEnabled()) Tr.entry(tc, "insert", key);
        // Starts unmarked, so get returns it without calling update until a mark pass flags it;
        // replaces any primary entry for the key.
        Entry entry = new Entry(); entry.value = cred;
        table.put(key, entry);
        if(tc.isDebugEnabled()) Tr.exit(tc, "insert");
    }

    protected abstract void update(Object key, Entry entry) throws CacheException;

    // entries still marked since the last pass were not used and move to the secondary table
    protected void mark()
    {
        if (wipeCache)
        {
            secondaryTable.clear();
        }
        for (Enumeration e = table.keys(); e.hasMoreElements(); )
        {
            Object key = e.nextElement();
            Entry result = (Entry)table.get(key);
            synchronized(result)
            {
                // First pass flags the entry; if no get clears the flag before the next pass, the
                // entry moves to the secondary table.
                if (result.marked != true)
                {
                    result.marked = true;
                }
                else
                {
                    secondaryTable.put(key, result);
                    table.remove(key);
                }
            }
        }
    }

    public void alarm(Object action)
    {
        mark();
    }

    private static TraceComponent tc = Tr.register(Cache.class);

    public static void setDefaultTimeout(long t)
    {

        // Only the first call takes effect; later calls with another value are ignored.
        if (defaultAlarm == null)
        {
            defaultAlarm = new Alarm(t);
        }

    }

    public static long getDefaultTimeout()
    {
        return defaultAlarm.getTimeout();
    }

    public static void addAlarmListener(AlarmListener al)
    {
        addAlarmListener(al, defaultAlarm.getTimeout());
    }

    public static void addAlarmListener(AlarmListener al, long timeout)
    {
        // Listeners asking for the default period share one alarm; any other period gets its own
        // new Alarm.
        if (timeout == defaultAlarm.getTimeout())
        {
            defaultAlarm.addAlarmListener(al);
        }
        else
        {
            (new Alarm(timeout)).addAlarmListener(al);
        }
    }


}
