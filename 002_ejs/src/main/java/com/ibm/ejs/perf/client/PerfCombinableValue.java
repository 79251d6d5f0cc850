package com.ibm.ejs.perf.client;

/**
 * A value that can be summed with another value of the same kind.
 */
public interface PerfCombinableValue extends PerfValue
{
   // adds other into this value and returns this
   public PerfValue combine(PerfValue other);
}
