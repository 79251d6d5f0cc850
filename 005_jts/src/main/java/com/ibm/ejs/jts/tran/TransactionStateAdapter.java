/*
 * Gives each of the nine TransactionStateListener callbacks an empty body, so a listener can
 * extend this class and override only the callbacks it cares about.
 */
package com.ibm.ejs.jts.tran;

/**
 * A TransactionStateListener that ignores every callback.
 */
public class TransactionStateAdapter implements TransactionStateListener
{
  /**
   * Each body returns at once without reading the callback, so an event that is not overridden has
   * no effect.
   */
  public void beforeAbort(TransactionContextCallback callback) { }
  public void beforePrepare(TransactionContextCallback callback) { }
  public void afterPrepare(TransactionContextCallback callback) { }
  public void duringResolution(TransactionContextCallback callback) { }
  public void afterResolution(TransactionContextCallback callback) { }
  public void afterCWRT(TransactionContextCallback callback) { }
  public void afterFinished(TransactionContextCallback callback) { }
  public void pleaseCoordinate(TransactionContextCallback callback) { }
  public void heuristicDamage(TransactionContextCallback callback) { }
}
