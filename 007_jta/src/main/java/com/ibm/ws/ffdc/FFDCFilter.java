package com.ibm.ws.ffdc;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * First failure data capture: records an exception with the place it was
 * caught.
 */
public class FFDCFilter
{
    private static final TraceComponent tc = Tr.register(FFDCFilter.class);

    /**
     * Log th as caught at probeId in sourceId, by callerThis.
     */
    public static void processException(Throwable th, String sourceId, String probeId, Object callerThis)
    {
        Tr.uncondEvent(tc, "Exception caught at " + sourceId + " " + probeId + " by " + callerThis, th);
    }
}
