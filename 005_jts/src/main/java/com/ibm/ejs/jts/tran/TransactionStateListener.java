/*
 * Declares nine callbacks, one per point in a transaction's life at which a registered listener is
 * told; each is passed a TransactionContextCallback.
 */
package com.ibm.ejs.jts.tran;

/**
 * Receives the callbacks registered with Transaction.addCallback.  Each runs
 * with the transaction unlocked.
 */
public interface TransactionStateListener
{
  void beforeAbort(TransactionContextCallback callback);
  void beforePrepare(TransactionContextCallback callback);
  void afterPrepare(TransactionContextCallback callback);
  void duringResolution(TransactionContextCallback callback);
  void afterResolution(TransactionContextCallback callback);
  void afterCWRT(TransactionContextCallback callback);
  void afterFinished(TransactionContextCallback callback);
  void pleaseCoordinate(TransactionContextCallback callback);
  void heuristicDamage(TransactionContextCallback callback);
}
