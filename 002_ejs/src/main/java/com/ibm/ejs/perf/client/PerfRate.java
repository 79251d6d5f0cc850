package com.ibm.ejs.perf.client;

/**
 * A value that is read as a rate per second.
 */
public interface PerfRate extends PerfValue
{
   // the value scaled to one second
   public PerfValue rate();
}
