/*
 * Holds a double that callers set or add to; newValue copies it into a PerfValueDouble under the
 * same lock as the setters, so a snapshot never sees a half-written double.
 */
package com.ibm.ejs.perf.epm;

import com.ibm.ejs.perf.value.PerfValueDouble;
import com.ibm.ejs.perf.value.PerfValueImpl;

/**
 * Double performance data.
 */
public class EpmDouble extends EpmData
{
   protected double value;

   public synchronized void set(double newVal)
   {
   value = newVal;
   }

   public synchronized void increment(double inc)
   {
   value += inc;
   }

   protected synchronized PerfValueImpl newValue(long now)
   {
   PerfValueDouble res = new PerfValueDouble();
   res.set(value);
   return res;
   }
}
