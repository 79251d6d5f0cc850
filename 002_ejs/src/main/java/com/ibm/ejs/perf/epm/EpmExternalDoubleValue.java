package com.ibm.ejs.perf.epm;

/**
 * Supplies the current value of external double data.
 */
public interface EpmExternalDoubleValue
{
   public double getDoubleValue();
}
