package com.ibm.ejs.perf.client;

/**
 * A long-valued PerfValue.
 */
public interface PerfLong extends PerfCombinableValue
{
   public long valueLong();
}
