package com.ibm.ejs.perf.epm;

/**
 * Supplies the current value of external int data.
 */
public interface EpmExternalIntValue
{
   public int getIntValue();
}
