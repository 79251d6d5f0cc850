package com.ibm.ejs.perf.epm;

import com.ibm.ejs.perf.value.PerfValueImpl;
import com.ibm.ejs.perf.value.PerfValueLong;

/**
 * The memory in use in this process, in bytes.
 */
public class EpmMemData extends EpmData
{
   protected PerfValueImpl newValue(long now)
   {
   Runtime rt = Runtime.getRuntime();
   PerfValueLong res = new PerfValueLong();
   res.set(rt.totalMemory() - rt.freeMemory());
   return res;
   }
}
