package com.ibm.ejs.perf.client;

/**
 * A value holding statistics over a set of samples.
 */
public interface PerfStatInfo extends PerfCombinableValue
{
   public StatInfo valueStatInfo();
}
