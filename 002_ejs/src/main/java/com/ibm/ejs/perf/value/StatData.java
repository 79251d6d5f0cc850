package com.ibm.ejs.perf.value;

import com.ibm.ejs.perf.client.StatInfo;

/**
 * Statistics that can be changed: samples added, other statistics combined or subtracted.
 */
public interface StatData extends StatInfo, Cloneable
{
   public void add(double value);
   public void combine(StatInfo other);
   public void subtract(StatInfo prev);
   public StatInfo set(StatData stat);
   public StatInfo delta(StatInfo prev);
   public Object clone();
}
