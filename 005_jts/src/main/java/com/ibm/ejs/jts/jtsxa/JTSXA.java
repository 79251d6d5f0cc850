package com.ibm.ejs.jts.jtsxa;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * Enlists resource managers known by id, through a native XA switch.
 */
public class JTSXA
{
    private static final TraceComponent tc = Tr.register(JTSXA.class);

    /**
     * Enlist resource manager rmid in the thread's transaction.  This service
     * has no native XA switch, so no such resource manager is known and the
     * enlist fails.
     */
    public static boolean enlist(int rmid)
    {
        Tr.warning(tc, "No XA switch for resource manager {0}", new Integer(rmid));
        return false;
    }
}
