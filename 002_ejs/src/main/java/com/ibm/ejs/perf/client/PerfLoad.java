package com.ibm.ejs.perf.client;

/**
 * A load: a level over time, reported as its time-weighted mean.
 */
public interface PerfLoad extends PerfCombinableValue
{
   // the average level over the value's time
   public double mean();
   public double getCurrentLevel();
}
