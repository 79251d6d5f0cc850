package com.ibm.ejs.perf.epm;

/**
 * Supplies the current value of external long data.
 */
public interface EpmExternalLongValue
{
   public long getLongValue();
}
