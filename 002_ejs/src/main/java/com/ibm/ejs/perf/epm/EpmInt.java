/*
 * Keeps an int that set replaces and increment adds to; newValue copies it into a PerfValueInt
 * under the same lock, so each snapshot sees whole updates.
 */
package com.ibm.ejs.perf.epm;

import com.ibm.ejs.perf.value.PerfValueImpl;
import com.ibm.ejs.perf.value.PerfValueInt;

/**
 * Int performance data.
 */
public class EpmInt extends EpmData
{
   protected int value;

   public synchronized void set(int newVal)
   {
   value = newVal;
   }

   public synchronized void increment(int inc)
   {
   value += inc;
   }

   protected synchronized PerfValueImpl newValue(long now)
   {
   PerfValueInt res = new PerfValueInt();
   res.set(value);
   return res;
   }
}
