package com.ibm.ejs.perf.value;

import com.ibm.ejs.perf.client.PerfRate;

/**
 * A double value that is read as a rate per second.
 */
public class PerfValueDoubleRate extends PerfValueDouble implements PerfRate
{
}
