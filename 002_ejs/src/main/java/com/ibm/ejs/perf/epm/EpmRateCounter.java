package com.ibm.ejs.perf.epm;

import com.ibm.ejs.perf.value.PerfValueDoubleRate;
import com.ibm.ejs.perf.value.PerfValueImpl;

/**
 * A counter read as a rate per second.
 */
public class EpmRateCounter extends EpmCounter
{
   protected synchronized PerfValueImpl newValue(long now)
   {
   PerfValueDoubleRate res = new PerfValueDoubleRate();
   res.set(value);
   return res;
   }
}
