package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Vector;

/**
 * Abort, kill and undo of transactions, and the finish of a resolved
 * family.
 */
abstract class EventFinish extends EventHeuristic implements TranTrace
{
  private static final TraceComponent tc = Tr.register(EventFinish.class);

  EventFinish(Tran service, Trec parent) { super(service, parent); }

  /**
   * Record why the transaction aborts; the first reason is kept.
   */
  final void event_SetTranAbort(int code)
  {
    Tr.event(tc, "event_SetTranAbort " + code, this);
    if (abortCode == 0)
      abortCode = code;
  }

  final void event_AbortEntireFamily(int code)
  {
    Tr.entry(tc, "event_AbortEntireFamily " + code, this);
    Trec top = topAncestor();
    top.event_SetTranAbort(code);
    top.event_Abort(false);
    Tr.exit(tc, "event_AbortEntireFamily");
  }

  /**
   * Abort this record and its descendants: the before-abort callbacks run,
   * then the records are killed, and abandoned too when abandon is set.
   * Refused once the family is committing or resolved.
   */
  final void event_Abort(boolean abandon)
  {
    Tr.entry(tc, "event_Abort", this);
    if (isAborted()) {
      if (abandon)
        event_Kill(true);
      Tr.exit(tc, "already aborted");
      return;
    }
    if (family.isGloballyCommitted || family.isLoggingCommit || family.isLocallyResolved ||
        (family.isLoggingPrepare && family.isLoggingGlobalCommit)) {
      Tr.exit(tc, "too late");
      return;
    }
    for (Trec t = this; t != null; t = t.nextRelative(this)) {
      if (!t.isAborted()) {
        t.setIsAborted();
        if (t.localSite.isDirectParticipant())
          family.nonAbortedTransactionCount--;
      }
    }
    // A prepare under way stops after its callbacks.
    family.prepareWasInterrupted = true;
    if (family.isLocallyPrepared)
      event_BecomeUnprepared();

    family.abortInProgressCount++;
    for (Trec t = this; t != null; t = t.nextRelative(this)) {
      if (!t.isBeforeAbortComplete) {
        t.isBeforeAbortComplete = true;
        t.executeCallback(0);
      }
    }
    family.abortInProgressCount--;
    event_Kill(abandon);
    Tr.exit(tc, "event_Abort");
  }

  /**
   * Kill this record and its descendants, aborting them first if need be,
   * then undo them.  While a prepare record is being logged the undo waits
   * for event_RestartDeferredUndo.
   */
  final void event_Kill(boolean abandon)
  {
    Tr.entry(tc, "event_Kill", this);
    if (!isAborted()) {
      event_Abort(abandon);
      Tr.exit(tc, "aborted");
      return;
    }
    for (Trec t = this; t != null; t = t.nextRelative(this)) {
      boolean direct = t.localSite.isDirectParticipant();
      if (!t.isKilled()) {
        t.setIsKilled();
        if (direct)
          family.nonKilledTransactionCount--;
      }
      if (abandon && !t.isLocallyKilled) {
        t.isLocallyKilled = true;
        if (direct)
          family.nonAbandonedTransactionCount--;
      }
    }
    if (family.isLoggingPrepare) {
      family.isUndoDeferred = true;
      Tr.exit(tc, "undo deferred");
      return;
    }
    undo();
    Tr.exit(tc, "event_Kill");
  }

  /**
   * Deliver the abort to the resolution callbacks.  For the top-level
   * record the family's state becomes an aborted one first and the family
   * resolves; a nested record undoes its own subtree.
   */
  private void undo()
  {
    if (isUndone() || isUndoing)
      return;
    Tr.entry(tc, "undo", this);
    isUndoing = true;
    if (parent() == null) {
      event_UpdateCompletionState();
      // the sites this one controls, and those that want the outcome, learn the abort, as
      // event_Ended tells them a commit; it leaves at the unlock, before the rollback returns
      for (int i = 0; i < siteList.list.length; i++) {
        Site site = siteList.list[i];
        if ((site.wantsOutcome() || site.controllerSite() == localSite) && !site.knowsOutcome())
          sendLater(site, 51, 0);
      }
      event_DuringResolutionWork();
    } else {
      executeCallbackTree(4);
      executeCallbackTree(5);
    }
    for (Trec t = this; t != null; t = t.nextRelative(this)) {
      if (!t.isUndone()) {
        t.setIsUndone();
        if (t.localSite.isDirectParticipant())
          family.nonUndoneTransactionCount--;
      }
    }
    isUndoing = false;
    if (undoBlockEvent != null) {
      undoBlockEvent.wakeup();
      undoBlockEvent = null;
    }
    if (parent() == null)
      event_AfterResolutionWork();
    Tr.exit(tc, "undo");
  }

  /**
   * Undo the killed records whose undo waited for a prepare record.
   */
  final void event_RestartDeferredUndo()
  {
    Tr.entry(tc, "event_RestartDeferredUndo", this);
    family.isUndoDeferred = false;
    Trec top = topAncestor();
    for (Trec t = top; t != null; t = t.nextRelative(top))
      if (t.isKilled() && !t.isUndone())
        ((EventFinish) t).undo();
    Tr.exit(tc, "event_RestartDeferredUndo");
  }

  /**
   * No member of the family is left here: abandon it unless one comes back
   * before the abandon timeout.
   */
  final void event_DelayedAbandonFamily()
  {
    Tr.event(tc, "event_DelayedAbandonFamily", this);
    if (family.abandonFamilyTimeoutTag == null)
      family.abandonFamilyTimeoutTag =
        addTimeout(service.eventDeliveryTimeouts.abandoned, new AbandonFamilyTimeout());
  }

  class AbandonFamilyTimeout implements TimeoutInterface {
    public void timeout(Object ignored) {
      if (!lockFamily())
        return;
      family.abandonFamilyTimeoutTag = null;
      if (family.nonAbandonedTransactionCount == 0) {
        Tr.event(tc, "abandoning family", this);
        family.isCompletelyDead = true;
        topAncestor().event_Abort(true);
      }
      unlockFamily();
    }
  }

  /**
   * A participant failed or lost its work before we prepared: the family
   * aborts.
   */
  final void event_HandleFailedParticipant(Site site, int code)
  {
    Tr.event(tc, "event_HandleFailedParticipant", this);
    site.isPrepareValid = site.isPrepareRecursive = false;
    event_AbortEntireFamily(code);
  }

  /**
   * Drop this record from the family's dangerous transactions once every
   * other site knows its outcome.
   */
  final void event_ProcessDangerousTransactionAcknowledgement()
  {
    for (int i = 0; i < siteList.list.length; i++)
      if (siteList.list[i].applId != ourApplId() && !siteList.list[i].subtreeKnowsOutcome())
        return;
    Tr.event(tc, "dangerous transaction acknowledged", this);
    if (family.firstDangerousTransaction == this)
      family.firstDangerousTransaction = nextDeadTransaction;
    else
      for (Trec t = family.firstDangerousTransaction; t != null; t = t.nextDeadTransaction)
        if (t.nextDeadTransaction == this) {
          t.nextDeadTransaction = nextDeadTransaction;
          break;
        }
  }

  /**
   * Finish the family once it is resolved here, no one prolongs its
   * resolution, its controlled sites are finished and no heuristic work is
   * pending: the recovery services forget it, the after-finished callbacks
   * run, and the family is deleted.
   */
  final void event_TryToFinish()
  {
    if (parent() != null) {
      topAncestor().event_TryToFinish();
      return;
    }
    Tr.entry(tc, "event_TryToFinish", this);
    event_ProcessSiteList();
    if (!family.isLocalResolutionComplete || family.isFinished || family.isLoggingFinished ||
        family.resolutionExtensionCount > 0 || !family.isSubtreeFinished ||
        family.localHeuristicOutcomeCount != 0 || family.isHeuristicDamageAcknowledgementMissing ||
        family.heuristicBeingLogged != null) {
      Tr.exit(tc, "not yet");
      return;
    }
    family.wasFinishEverImminent = true;
    family.isLoggingFinished = true;
    Vector recServices = family.recServices;
    if (recServices != null && family.finishUpcallsRequired) {
      unlockRef();
      for (int i = recServices.size(); --i >= 0; )
        ((RecoveryInterface) recServices.elementAt(i)).finish(this, null);
      relockDeref();
    }
    family.isLoggingFinished = false;
    family.isFinished = family.isFinishedThisExecution = true;
    removeTimeout(family.outcomeTimeoutTag);
    removeTimeout(family.outcomeAcknowledgementTimeoutTag);
    removeTimeout(family.prepareTimeoutTag);
    removeTimeout(family.migrateCoordinatorTimeoutTag);
    removeTimeout(family.abandonFamilyTimeoutTag);
    executeCallbackTree(7);
    event_UpdateCompletionState();
    // the controller learns that this site is finished
    if (controllerSite() != null)
      sendLater(controllerSite(), 51, 0);
    family.delete();
    Tr.exit(tc, "event_TryToFinish");
  }
}
