package com.ibm.ejs.perf.epm;

import com.ibm.ejs.perf.value.PerfValueImpl;
import com.ibm.ejs.perf.value.PerfValueLoad;

/**
 * A load: a level that changes over time.  The value sums level times seconds
 * since the element was made, so its mean is the average level.
 */
public class EpmLoad extends EpmData
{
   protected double level;
   // level-seconds up to lastChange
   protected double total;
   protected long lastChange = creationTime;

   public synchronized void set(double newLevel)
   {
   long now = System.currentTimeMillis();
   total += level * (now - lastChange) / 1000.0;
   lastChange = now;
   level = newLevel;
   }

   public void set(int newLevel)
   {
   set((double) newLevel);
   }

   protected synchronized PerfValueImpl newValue(long now)
   {
   PerfValueLoad res = new PerfValueLoad();
   res.set(total + level * (now - lastChange) / 1000.0);
   res.currentLevel = level;
   return res;
   }
}
