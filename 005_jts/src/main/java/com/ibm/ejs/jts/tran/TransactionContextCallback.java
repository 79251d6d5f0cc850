package com.ibm.ejs.jts.tran;

/**
 * One registered callback, passed to the listener when it runs.  The
 * listener runs with the family unlocked, so the methods here lock it.
 */
public class TransactionContextCallback
{
  public Transaction transaction;
  public Transaction target;
  public Transaction commitPoint;
  public TransactionStateListener listener;
  public int cwrtResult;
  public boolean isLastCallback;
  public boolean willCoordinate;

  TransactionContextCallback(Transaction transaction, TransactionStateListener listener)
  {
    this.transaction = transaction;
    this.listener = listener;
  }

  /**
   * Called by a before-prepare listener that can commit its work in one
   * phase.  Returns true when it may, the transaction then commits without
   * a prepare record; false when it must prepare.
   */
  public boolean onePhaseCommit()
  {
    Trec t = ((Trec) transaction).topAncestor();
    if (!t.lockFamily())
      return false;
    boolean result = ((EventPrepare) t).event_OnePhaseCommit();
    t.unlockFamily();
    return result;
  }

  /**
   * Abort the whole family, for example when a one-phase commit failed.
   */
  public void abort()
  {
    Trec t = ((Trec) transaction).topAncestor();
    if (!t.lockFamily())
      return;
    if (t.family.isPerformingOnePhaseCommit)
      ((EventPrepare) t).event_OnePhaseFailure();
    t.event_Abort(false);
    t.unlockFamily();
  }
}
