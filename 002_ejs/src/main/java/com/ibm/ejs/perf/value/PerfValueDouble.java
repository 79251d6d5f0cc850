package com.ibm.ejs.perf.value;

import com.ibm.ejs.perf.client.PerfCombinableValue;

/**
 * A double-valued PerfValue.
 */
public class PerfValueDouble extends PerfValueDoubleBase implements PerfCombinableValue
{
}
