package com.ibm.ejs.perf.epm;

/**
 * A counter: int data counted up by one.
 */
public class EpmCounter extends EpmInt
{
   public synchronized void increment()
   {
   value++;
   }
}
