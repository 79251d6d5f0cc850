/*
 * Keeps a long that set replaces and increment adds to; all three methods share the object's lock,
 * so a snapshot never sees a torn long.
 */
package com.ibm.ejs.perf.epm;

import com.ibm.ejs.perf.value.PerfValueImpl;
import com.ibm.ejs.perf.value.PerfValueLong;

/**
 * Long performance data.
 */
public class EpmLong extends EpmData
{
   protected long value;

   public synchronized void set(long newVal)
   {
   value = newVal;
   }

   public synchronized void increment(long inc)
   {
   value += inc;
   }

   protected synchronized PerfValueImpl newValue(long now)
   {
   PerfValueLong res = new PerfValueLong();
   res.set(value);
   return res;
   }
}
