/*
 * Collects samples into a StatDataImpl: each set adds one, and newValue hands the running
 * statistics to a PerfValueStat under the same lock as set.
 */
package com.ibm.ejs.perf.epm;

import com.ibm.ejs.perf.value.PerfValueImpl;
import com.ibm.ejs.perf.value.PerfValueStat;
import com.ibm.ejs.perf.value.StatDataImpl;

/**
 * Statistics over samples: set adds one sample.
 */
public class EpmStatData extends EpmData
{
   protected StatDataImpl stat = new StatDataImpl();

   public synchronized void set(double sample)
   {
   stat.add(sample);
   }

   protected synchronized PerfValueImpl newValue(long now)
   {
   PerfValueStat res = new PerfValueStat();
   res.set(stat);
   return res;
   }
}
