package com.ibm.ejs.perf.client;

/**
 * An int-valued PerfValue.
 */
public interface PerfInt extends PerfCombinableValue
{
   public int valueInt();
}
