package com.ibm.ejs.perf.client;

/**
 * Marks a value that holds no data.
 */
public interface PerfEmpty extends PerfValue
{
}
