/*
 * Holds the state shared by all transactions of one family: the top-level member, flags read and
 * written by the event code, flags computed by event_ProcessSiteList, counts, timeout tags and the
 * registered recovery services. A few flags are private behind setters that bump familyUpdateStamp
 * only when the flag actually flips, so the stamp counts state changes.
 * event_RecordLocalStateChange copies that stamp into sites. The remaining fields are
 * package-visible and set directly.
 */
package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.Util;

import java.util.Vector;

final class Family
{
    private static final TraceComponent tc = Tr.register(Family.class);


  /**
   * The prepare, commit and finish upcall flags all start true unless the service configuration
   * marks the client as ephemeral.
   */
  Family(Trec rec)
  {
    Tr.event(tc, "Family", this);
    this.topLevelMember = rec;
    finishUpcallsRequired =
    commitUpcallsRequired =
    prepareUpcallsRequired = !rec.service.trConfig.clientIsEphemeral;
  }

  Trec topLevelMember;

  private boolean deleted = false;

  final boolean deleted() { return deleted; }
  /**
   * Sets the deleted flag first, then deletes each member, walking from topLevelMember through
   * nextRelative until it returns null.
   */
  final void delete()
  {
    Tr.entry(tc, "delete", this);
    deleted = true;

    Trec tran = topLevelMember;
    while (tran != null)
    {
      tran.delete();
      tran = tran.nextRelative(topLevelMember);
    }

    Tr.exit(tc, "delete");
  }

  Object lockHolder;

  int unlockPreventionCount;

  /* This relates to locking support */
  boolean sendAtUnlock;
  boolean setAlarmAtUnlock;

  boolean hasBeenInitialized;

  public String dump() { return Util.dump(this,true,","); }

  /*
     This transaction is taking responsibility to make a commit or an abort decision.
  */
  private boolean isCommitInitiator;

  final boolean isCommitInitiator() { return isCommitInitiator; }
  /**
   * The stamp is bumped only when the flag actually flips; a repeated call leaves the stamp as it
   * is.
   */
  final void setIsCommitInitiator()
  {
    if (!isCommitInitiator)
    {
      isCommitInitiator = true;
      updateStamp();
    }
  }
  final void unsetIsCommitInitiator()
  {
    if (isCommitInitiator)
    {
      isCommitInitiator = false;
      updateStamp();
    }
  }

  final boolean noOutcomeNeeded() { return noOutcomeNeeded; }
  /**
   * Once set, this flag stays set, because no method of this class clears it; the same holds for
   * finalPrepare.
   */
  final void setNoOutcomeNeeded()
  {
    if (!noOutcomeNeeded)
    {
      noOutcomeNeeded = true;
      updateStamp();
    }
  }
  private boolean noOutcomeNeeded;

  final boolean finalPrepare() { return finalPrepare; }
  final void setFinalPrepare()
  {
    if (!finalPrepare)
    {
      finalPrepare = true;
      updateStamp();
    }
  }

  private boolean finalPrepare;


  /* The dynamic state properties: */

  boolean prePreparePending;

  boolean lastCallPending;
  boolean lastCallInProgress;
  boolean lastCallCompleted;

  boolean prepareResponseRequired;
  boolean commitResponseRequired;
  boolean promptFinishRequested;

  boolean commitDeferred;
  boolean commitWasDeferred;

  boolean commitDesired;

  boolean isLegallyCompletelyDead;
  boolean isCompletelyDead;
  boolean prepareInProgress;
  /**
   * Set by event_BecomeUnprepared; event_WaitUntilPrepared stops waiting on it only when its
   * caller allows interruption.
   */
  boolean prepareWasInterrupted;
  boolean prepareCallbacksRegistered;
  boolean prepareTransactionalCallbacksRegistered;
  boolean prepareCallbacksCompleted;
  /**
   * Guards event_BecomePrepared and event_BecomeUnprepared, so each one records a state only when
   * this flag flips.
   */
  boolean isLocallyPrepared;
  boolean isPerformingOnePhaseCommit;
  boolean isLocallyReadOnly;
  boolean isLocallyResolved;
  boolean isLocallyResolvedExternally;
  boolean isLocallyResolvedThisExecution;
  boolean isLocalResolutionComplete;
  boolean isFinished;
  boolean isFinishedThisExecution;

  /**
   * When set, event_UpdateCompletionState records state 1 without looking at any counts.
   */
  boolean isFinishedForcibly;

  boolean prepareUpcallsRequired;
  boolean commitUpcallsRequired;
  boolean finishUpcallsRequired;

  boolean isLoggingPrepare;
  boolean isLoggingPrepareNaturally;
  boolean isLoggingCommit;
  boolean isLoggingFinished;

  boolean hasRejectedPrepare;
  boolean hasPreparedReadOnly;

  boolean isLoggingGlobalCommit;
  boolean isUndoDeferred;
  boolean isGloballyCommitted;
  boolean hasBeenReplayed;
  boolean hasBeenRecovered;
  boolean isDeadUponReinfection;
  boolean wasFinishEverImminent;

  boolean hasIncompleteMessageBeenReceived;

  /* Properties computed by event_ProcessSiteList: */

  boolean isSubtreePrepared;

  boolean isSubtreeFinished;
  boolean isSubtreeFinishedOrEphemeral;

  boolean isTreePrepared;
  boolean isTreeOtherwiseReadOnly;

  boolean isLastToPrepare;

  boolean isUnpackingPartialInformation;

  boolean isUnpackingInsecureInformation;

  boolean isUnpackingBroadcastMessage;

  boolean isOutgoingBroadcastTryingUnknownPaths;
  boolean isOutgoingBroadcastAssumingReliableDelivery;
  boolean isOutgoingBroadcastDirected;

  boolean isIncomingBroadcastTryingUnknownPaths;
  boolean isIncomingBroadcastAssumingReliableDelivery;
  boolean isIncomingBroadcastDirected;
  boolean allDataAcknowledged;

  boolean isReportingHeuristicDamage;
  boolean isHeuristicDamageAcknowledgementMissing;
  /**
   * Set by event_ProcessSiteList when a site that wants heuristic damage reports is neither
   * recoverable nor reliably reachable.
   */
  boolean isPrepareUnsafe;
  boolean wasLocalSiteReinfected;


  boolean hasBeenAskedToCoordinate;

  /**
   * When non-null, event_ProcessSiteList runs its propagation loop and may force remote
   * controllees to be prepared.
   */
  Trec prepareRequestTransaction;
  Application coordinator;

  /**
   * A site with this applId neither clears the local site's preparability nor counts among the
   * local site's direct controllees.
   */
  Application migrationTarget;

  byte[] securityKey;

  /**
   * Null means there are no candidate controllers; otherwise event_ResetController uses element 0.
   */
  Vector eligibleControllers;

  Vector cwrtCallbackList;

   Object outcomeTimeoutTag,
          outcomeAcknowledgementTimeoutTag,
          damageAcknowledgementTimeoutTag,
          prepareTimeoutTag,
          migrateCoordinatorTimeoutTag,
          abandonFamilyTimeoutTag;

   int retriesRemaining;

  int currentBlockID;

  /**
   * Replaced with a new block event on each wait, and cleared by event_WakeupFamilyBlockEvent
   * after the wakeup.
   */
  EventBlockEvent familyBlockEvent;

  TransactionStateListener callbackAfterPrepare;
  Object callbackAfterPrepareParameter;

  /*
     Monotonically increasing counter, incremented whenever a family state property changes.
  */
  int familyUpdateStamp;

  /**
   * Pre-increments, so starting from the default of 0 the first stamp is 1 and each call returns a
   * new value until the int wraps.
   */
  int updateStamp() { return ++familyUpdateStamp; }
  int currentStamp() { return familyUpdateStamp; }

  /**
   * While this is nonzero, event_UpdateCompletionState records no new state.
   */
  int localHeuristicOutcomeCount;

  Trec heuristicBeingLogged;
  Vector damagedSites;
  Vector damagedSitesUpdateStamps;

  boolean initializeCallbacksDone;

  int activeTransactions;

  int nonAbortedTransactionCount;
  int nonKilledTransactionCount;
  int nonAbandonedTransactionCount;
  int nonUndoneTransactionCount;

  int abortInProgressCount;
  int undoInProgressCount;

  Vector recServices;

  int familyOutstandingRPCs;

  /**
   * Head of a chain linked through nextDeadTransaction, which event_ProcessSiteList walks whenever
   * this is non-null.
   */
  Trec firstDangerousTransaction;

  int distributedOutcomeRequirements;
  int completeOutcomeRequirements;

  int resolutionExtensionCount;
  int finishExtensionCount;

  int outcomeDeliveryLimit;

  int outcomeDeliveryCount;

  int outcomeRequestCount;

  /* Linked list of packed sites.
  */
  Site firstSitePacked;
  Site lastSitePacked;

  Address usualLocalAddress;
  TrComm usualCommServiceId;

  byte[] familyBeginTime;

  /* Metrics: */
  PerformanceMetrics perfMetrics;

  long perfMetrics_startTime;
  long perfMetrics_commitRequestTime;
  long perfMetrics_preparingTime;
  long perfMetrics_committingTime;

  int registerRecoveryInterface(RecoveryInterface aServ) { return registerRecoveryInterface(aServ,false); }
  /**
   * Adds a service only once, comparing by identity, and returns 0 in every case, including for a
   * duplicate. With beFirst and a non-empty list, the new service takes slot 0 and the old first
   * entry moves to the end: registering C first on [A, B] gives [C, B, A].
   */
  int registerRecoveryInterface(RecoveryInterface aServ, boolean beFirst)
  {
    if (recServices != null)
    {
      int n = recServices.size();
      while (n > 0) if (aServ == recServices.elementAt(--n)) return 0;
    } else recServices = new Vector();

    if (beFirst && recServices.size() != 0)
    {
      Object beElement = recServices.elementAt(0);
      recServices.setElementAt(aServ,0);
      recServices.addElement(beElement);
    } else recServices.addElement(aServ);

    return 0;
  }

  /**
   * Returns the first registered service. If none has been registered yet, it registers and
   * returns the service-wide default, or returns null when there is no default.
   */
  RecoveryInterface defaultRecoveryService()
  {
    RecoveryInterface rs;
    if (recServices == null)
    {
      if ((rs = topLevelMember.service.defaultRecoveryService) != null)
        registerRecoveryInterface(rs);
      else
        return null;
    } else rs = (RecoveryInterface)recServices.elementAt(0);
    return rs;
  }
} // class Family
