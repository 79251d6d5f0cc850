package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.Util;

import java.util.Vector;

/**
 * EventPrepare is an abstract superclass containing the code that 
 * supports the prepare event of the two phase transaction state machine,
 * including the migration of the coordinator and the one-phase and
 * last-call optimizations.
 */
abstract class EventPrepare extends EventProperty {

  /**
   * Initializes an Trec with the specified transaction.
   * @param tran 			The transaction which contains this Trec.
   * @param previousTrec 	The Trec passed on to the superclass.
   */
  EventPrepare (Tran tran, Trec previousTrec) {
    super (tran, previousTrec);
  }

  private static final TraceComponent tc = Tr.register(EventPrepare.class);
  
  /**
   * Return true iff it is valid to start (or continue) the prepare
   * processing. (Used as a precondition for the event_LocalPrepareWork
   * procedure.)
   * @param duringPrepareCallbacks (input, boolean)
   *         If true, the result is false while a prepare is in progress.
   * @return the conclusion as specified above.
   */
  final boolean event_PrepareIsValid (boolean duringPrepareCallbacks) {
    Tr.entry (tc, "event_PrepareIsValid", this);
    // With duringPrepareCallbacks true, a prepare already in progress makes the result false.
    // Otherwise prepare needs no active transactions, at least one non-aborted transaction, no
    // abort or undo running or deferred, and no unsafe-prepare mark.
    boolean result =
      (!family.prepareInProgress || !duringPrepareCallbacks) &&
      family.activeTransactions == 0 &&
      family.nonAbortedTransactionCount != 0 &&
      family.abortInProgressCount == 0 &&
      family.undoInProgressCount == 0 &&
      !family.isUndoDeferred &&
      !family.isPrepareUnsafe;
    if (result && !family.isCommitInitiator()) {
      // If we are already designated as the commit initiator, we
      // will do the commit work no matter what the state of the
      // controller.
      //
      // If not, we have to consider the controller state.
      //
      SiteData controllerSiteData = topAncestor().localSite.controllerSite();
      Tr.event (tc, "considering controller reachability");
      if (controllerSiteData == null ||
          // The controller must be reachable and must have a known state.
          !controllerSiteData.isReachable() ||
          controllerSiteData.stateTicker() == 0) {
        result = false;
      }
    }
    Tr.exit (tc, result ? "true" : "false");
    return result;
  }
  /**
   * Return true iff it is safe to prepare this application's transaction
   * before migrating a coordinator to some "target".
   *
   * This is not the case if the target is not active, or if a recoverable
   * indirect participant of another application, other than the target,
   * is not recursively prepared.
   *
   * @param target (input, Site)
   * @return the conclusion as specified above.
   */
  final boolean event_SafeToPrepareBeforeMigrating (Site target) {
    Tr.event (tc, "event_SafeToPrepareBeforeMigrating", this);
    
    if (target.state() != 7) {
      Tr.exit (tc, "coordinator not active");
      return false;
    }
    // The first recoverable indirect participant of another application (other than target) that
    // has not prepared recursively makes early prepare unsafe and ends the scan.
    for (int i = 0; i < siteList.list.length; ++i) {
      SiteData siteData = siteList.list[i];
      if (siteData.isIndirectParticipant() && siteData.applId != ourApplId() && target != siteData
          && siteData.isRecoverable() && !siteData.isPrepareRecursive) {
        Tr.exit (tc, "another application");
        return false;
      }
    }
    Tr.exit (tc, "OK");
    return true;
  }

  /**
   * Records the given site as an eligible controller of this transaction,
   * if it may act as one.
   * @param site (input, Site)
   */
  final void event_AddEligibleController (Site site) {
    Tr.entry (tc, "event_AddEligibleController", this);
    
    // Only the first eligible controller is recorded; later calls do nothing.
    if (controllerSite() != null) {
      Tr.exit (tc, "already have one");
      return;
    }

    // Determine whether we began an ancestor transaction.
    for (TrecData trecData = this; trecData != null; trecData = trecData.parent()) {
      if (trecData.isBeginner) {
        if (trecData.parent() != null || family.isCommitInitiator() && !family.lastCallInProgress) {
          Tr.exit (tc, "we began an ancestor");
          return;
        }
        Tr.event (tc, "not commit initiator", this);
        break;
      }
    }
	
    if (site.applId == ourApplId()) {
      // We know now that this is the same application.
      Tr.exit (tc, "recursive call", this);
      return;
    }

    if (!site.topLevelSite.isRecoverable()) {
      // The application is not recoverable.
      Tr.exit (tc, "caller is ephemeral", this);
      return;
    }

    if (!site.isPotentialController) {
      // The sender cannot be controller.
      Tr.exit (tc, "sender cannot be a controller", this);
      return;
    }

    if (controllerSite() == null) {
      SiteData topLevelSiteData = localSite.topLevelSite;
      
      setControllerSite (site);

      // The vector is created lazily. Only the first eligible controller also becomes the
      // top-level site's controller.
      if (family.eligibleControllers == null) {
        // This is the first eligible controller.
        Tr.event (tc, "first eligible controller", this); 

        // A top-level controller already present before any eligible one is expected only after
        // recovery; otherwise it is a protocol error. Either way this Trec is not added to the
        // vector.
        if (topLevelSiteData.controllerSite() != null) {
          if (!family.hasBeenRecovered){
            event_ProtocolError();
          }
          Tr.exit (tc, "recovered");
          return;
        }
        topLevelSiteData.setControllerSite(site.topLevelSite);
        topLevelSiteData.setIsControllerLost(false);
        // Bumping the ticker records the controller change; event_PrepareIsValid rejects a
        // controller whose ticker is still 0.
        topLevelSiteData.incrementStateTicker();
        family.eligibleControllers = new Vector();
      }

      family.eligibleControllers.addElement (this);
    }
    Tr.exit (tc, "event_AddEligibleController");
  }

  /**
   * Do work associated with beginning local prepare processing. This
   * includes running prepare callbacks and then sending prepare requests
   * or logging the prepare record.
   * @param 
   *   None.
   * @return
   *   None.
   */
  final void event_LocalPrepareWork () {
    Tr.entry (tc, "event_LocalPrepareWork", this);
    // Once locally prepared, only the prepare requests are resent; callbacks are not run again.
    if (family.isLocallyPrepared) {
      SendPrepareRequests();
      Tr.exit (tc, "already locally prepared");
      return;
    }
    // Record the start of preparing for the performance metrics.
    PerformanceMetrics perfMetrics = family.perfMetrics;
    // A preparing time of 0 means none has been recorded yet, so repeated calls keep the first
    // timestamp.
    if (perfMetrics != null && family.perfMetrics_preparingTime == 0l) {
      family.perfMetrics_preparingTime = perfMetrics.preparing(family.perfMetrics_commitRequestTime);
    }
    // Each pass resets the flags. A callback may set prepareWasInterrupted; the pass is then
    // repeated only while a prepare request is still pending and prepare is still valid.
    do {
      // Repeat while an interrupted prepare is still valid.
      family.prepareInProgress = true;
      family.prepareWasInterrupted = false;
      family.prepareCallbacksCompleted = false;
      if (family.prepareCallbacksRegistered) {
        ExecuteBeforePrepareCallbacks ();
      }
      // An interrupted pass skips the follow-on work, so requests are sent or the record is logged
      // only after an uninterrupted pass.
      if (!family.prepareWasInterrupted) {
        DonePrepareCallbacks ();
      }
      // Cleared before the loop test, because event_PrepareIsValid(true) returns false while
      // prepareInProgress is set.
      family.prepareInProgress = false;
    } while (family.prepareWasInterrupted && (family.prepareRequestTransaction != null) && event_PrepareIsValid(true));
    Tr.exit (tc, "event_LocalPrepareWork");
  }
  private void ExecuteBeforePrepareCallbacks () {
    Tr.entry (tc, "ExecuteBeforePrepareCallbacks", this);
    // Transactional callbacks first, then non-transactional ones.
    if (family.prepareTransactionalCallbacksRegistered) {
      // The Trec is activated only for the transactional callbacks, and those run before the
      // non-transactional ones.
      this.event_Activate();
      topAncestor().executeCallbackTree(2, this);
      this.event_Deactivate();
    }
    if (family.prepareCallbacksRegistered) {
      topAncestor().executeCallbackTree(1);
    }
    Tr.exit (tc, "ExecuteBeforePrepareCallbacks");
  }
  private void DonePrepareCallbacks () {
    Tr.entry (tc, "DonePrepareCallbacks", this);
    Util.Assert (locallyActiveRPCs == 0);
    // Any RPC or child still outstanding once callbacks finish aborts the transaction instead of
    // preparing it.
    if (outstandingRPCs == 0 && outstandingChildren == 0) {
      family.prepareCallbacksCompleted = true;
      if (!family.isSubtreePrepared) {
        // The retry budget is reset before the first send; PrepareResponseTimeout decrements it on
        // each resend.
        family.retriesRemaining = service.eventRetryLimits.prepare;
        ((EventPrepare) topAncestor()).SendPrepareRequests();
      } else if (family.isPerformingOnePhaseCommit) {
        // In a one-phase commit no prepare record is logged; PrepareCompleted goes straight to the
        // global commit.
        family.isPerformingOnePhaseCommit = false;
        family.isLoggingGlobalCommit = true;
        PrepareCompleted();
      } else {
        topAncestor().event_LogPrepareRecord(true);
      }
      Tr.exit (tc, "DonePrepareCallbacks");
      return;
    }
    event_SetTranAbort(1137);
    event_Abort(false);
    Tr.exit (tc, "outstanding work");
  }

  /**
   * Send prepare requests to downstream transaction subordinates.
   * @param 
   *   None.
   * @return
   *   None.
   */
  private void SendPrepareRequests () {
    Tr.entry (tc, "SendPrepareRequests", this);
    int count = 0;

    assertTopLevel();

    for (int i = 0; i < siteList.list.length; ++i) {
      Site siteData = siteList.list[i];
      if (siteData.mustBePrepared) {
        sendLater(siteData, 11, service.eventDeliveryTimeouts.prepare);
        siteData.hasBeenAskedToPrepare = true;

        ++count;
      }
    }
    // != binds tighter than ^, so this asserts that exactly one holds: the subtree is already
    // prepared, or at least one request was sent. For example, isSubtreePrepared false with count
    // 0 fails.
    Util.Assert (family.isSubtreePrepared ^ count != 0);

    // The tag is kept so event_LogPrepareRecord can cancel the wait. Each resend replaces it with
    // a new timeout.
    family.prepareTimeoutTag = addTimeout(service.eventRetransmitTimeouts.prepare, new PrepareResponseTimeout());
    Tr.exit (tc, "SendPrepareRequests");
  }

  byte[] generateLogRecord(boolean writingPrepareRecord, boolean writingCommitRecord) {
    // The commit record stands in for the prepare record only when every condition holds.
    // Otherwise a state record is packed with 1 for a prepare record and 0 for any other.
    if (family.isSubtreeFinishedOrEphemeral && family.coordinator != null && family.coordinator == ourApplId() && writingPrepareRecord && writingCommitRecord && family.completeOutcomeRequirements == 0 && !family.commitDeferred) {
      // We are both finished and the coordinator.
      // Therefore we will use the commit record.
      return service.logRecordConstants.LOG_RECORD_COMMIT;
    } else {
      return this.trlog_StateRecordPack(writingPrepareRecord ? 1 : 0);
    }
  }

  /**
   * Initiates the process of logging a prepare record.
   * @param naturallyLogged <b>(input, boolean)</b>
   *        Whether the prepare should be logged naturally through the
   *        recovery services.
   * @return
   *   None.
   */
  void event_LogPrepareRecord (boolean naturallyLogged) {
    Tr.entry (tc, "event_LogPrepareRecord", this);
    assertTopLevel();

    // Guards against re-entry while a prepare record is already being logged.
    if (family.isLoggingPrepare) {
      Tr.exit (tc, "already logging prepare", this);
      return;
    }

    // Stop waiting for prepare responses.
    removeTimeout(family.prepareTimeoutTag);
    family.prepareTimeoutTag = null;

    if (family.migrationTarget != null && !service.trConfig.clientIsEphemeral) {
      // We need to migrate the coordinator.
      Site coordinator = siteList.lookup(family.migrationTarget);

      // Once early prepare is unsafe, migration is abandoned. A migrate message goes to the target
      // instead, so no prepare response is owed.
      if (!event_SafeToPrepareBeforeMigrating(coordinator)) {
        Tr.event (tc, "no longer safe to prepare before migrating", this);
        // It is no longer safe to prepare prior to migration. We have to
        // go ahead and migrate now.
        family.migrationTarget = null;
        family.prepareResponseRequired = false;
        
        sendLater(coordinator, 15, service.eventDeliveryTimeouts.migrate);
        family.migrateCoordinatorTimeoutTag = addTimeout(service.eventRetransmitTimeouts.migrate, new MigrateCoordinatorTimeout());
        Tr.exit (tc, "no longer safe");
        return;
      }
    }

    event_ProcessSiteList();

    // A second call after an early prepare continues only when the whole tree is prepared, and
    // then logs the global commit. That path comes from PrepareCompleted with naturallyLogged
    // false.
    if (family.isLocallyPrepared) {
      if (!family.isTreePrepared) {
        Tr.exit (tc, "already prepared, and not committing", this);
        return;
      }

      Tr.event (tc, "already prepared, now committing", this);
      family.isLoggingGlobalCommit = true;
      Util.Assert (!naturallyLogged);
    }

    // The last to prepare logs the global commit.
    if (family.isLastToPrepare) {
      Tr.event (tc, "last to prepare; we will commit", this);
      family.isLoggingGlobalCommit = true;
    }

    family.isLoggingPrepare = true;

    // Natural logging applies only to the first prepare of this family.
    family.isLoggingPrepareNaturally = naturallyLogged && !family.isLocallyPrepared;
    family.hasRejectedPrepare = false;
    // Read-only starts true and is cleared by any recovery service that answers 0. Rejection
    // starts false.
    family.hasPreparedReadOnly = true;
    this.CompletePrepare();
    Tr.exit (tc, "event_LogPrepareRecord");
  }

  /**
   * Completes the process of logging the prepare record, by invoking recovery
   * services if necessary.
   * @return
   *   None.
   */
  private void CompletePrepare () {
    Tr.entry (tc, "CompletePrepare", this);

    Vector recServices = family.recServices;
    assertTopLevel();

    // Ask the subordinate recovery services to prepare first.
    if (family.isLoggingPrepareNaturally && recServices != null) {
      byte[] prepareRecord = generateLogRecord(false, true);
      // Subordinate services are called from the last index down to 1; index 0 is the primary and
      // is called afterwards. With one or no service the loop does not run.
      recoveryServiceBeingCalled = recServices.size() - 1;
      while (recoveryServiceBeingCalled > 0 && !family.hasRejectedPrepare) {
        // Unlock while making the call.
        unlockRef ();
        int ret = ((RecoveryInterface) recServices.elementAt(recoveryServiceBeingCalled)).prepare((Transaction) this, prepareRecord, null);
        relockDeref ();
        Tr.event (tc, "subordinate prepare: "+ret, this);

        // 0 means work was prepared, 2 leaves the read-only state, and any other value rejects and
        // ends the loop.
        switch(ret) {
        case 0:
          family.hasPreparedReadOnly = false;
          break;

        case 2:
          break;

        default:
          family.hasRejectedPrepare = true;
          break;
        }
        --recoveryServiceBeingCalled;
      }
    }

    if (this.family.hasRejectedPrepare) {
      this.refused();
      Tr.exit (tc, "refused");
      return;
    }

    // Then ask the primary recovery service to prepare.
    if (family.isLoggingPrepareNaturally && recServices != null) {
      unlockRef ();
      int ret = ((RecoveryInterface) recServices.elementAt(0)).prepare((Transaction) this, this.generateLogRecord(true, true), null);
      relockDeref ();
      Tr.event (tc, "ultimate prepare: "+ret, this);

      // For the primary, 1 rejects and 0 or 2 are accepted; other values are ignored. On 2 after
      // an earlier service answered 0, natural logging is dropped so the record is written through
      // the default recovery service below.
      switch(ret) {
      case 0:
        family.hasPreparedReadOnly = false;
        break;

      case 1:
        family.hasRejectedPrepare = true;
        break;

      case 2:
        if (!family.hasPreparedReadOnly) {
          Tr.event (tc, "an earlier recovery service prepared", this);
          family.isLoggingPrepareNaturally = false;
        }
        break;

      default:
        break;
      }
    }

    if (this.family.hasRejectedPrepare) {
      this.refused();
      Tr.exit (tc, "refused");
      return;
    }

    // When every service was read-only, LoggedReadOnlyPrepare decides whether any record is
    // needed. If one is, logging switches from natural to an explicit write.
    if (family.isLoggingPrepareNaturally && family.hasPreparedReadOnly) {
      if (LoggedReadOnlyPrepare()) {
        Tr.exit (tc, "read-only");
        return;
      }

      // We need to write an actual prepare record.
      family.isLoggingPrepare = true;
      family.isLoggingPrepareNaturally = false;
    }

    if (!family.isLoggingPrepareNaturally) {
      RecoveryInterface ri = family.defaultRecoveryService();

      if (ri != null) {
        // Write the prepare record through the default recovery service.
        unlockRef ();
        int ret = ri.write((Transaction) this, this.generateLogRecord(true, false), null);
        relockDeref ();
        Tr.event (tc, "prepare using write: "+ret, this);
        switch (ret) {
        case 0:
          family.hasPreparedReadOnly = false;
          break;

        default:
          family.hasRejectedPrepare = true;
          break;
        }
      }
    }

    if (family.hasRejectedPrepare) {
      this.refused();
      Tr.exit (tc, "refused");
      return;
    }

    // Cleared before PrepareLoggingCompleted, which may re-enter event_LogPrepareRecord and its
    // isLoggingPrepare guard.
    family.isLoggingPrepare = false;
    this.PrepareLoggingCompleted();

    Tr.exit (tc, "CompletePrepare");
  }
  /**
   * Handles the case where someone (either we or some other participant)
   * refused to prepare the transaction, by aborting the entire family.
   * The hasRejectedPrepare flag is cleared before the abort.
   */
  private void refused () {
    Tr.entry (tc, "refused", this);
    assertTopLevel();
    // Callers must be logging a prepare and must not be locally prepared yet.
    Util.Assert (family.isLoggingPrepare);
    family.hasPreparedReadOnly = false;
    family.hasRejectedPrepare = false;
    family.isLoggingPrepare = false;
    Util.Assert (!family.isLocallyPrepared);
    event_AbortEntireFamily(1134);
    // A deferred undo is restarted only after the family abort has been started.
    if (family.isUndoDeferred) {
      event_RestartDeferredUndo ();
    }
    Tr.exit (tc, "refused");
  }
  /**
   * Handles a prepare that was read-only in this site.
   *
   * @return
   *    <b>(boolean)</b>  True iff no prepare record needs to be logged.
   */
  private boolean LoggedReadOnlyPrepare () {
    Tr.entry (tc, "LoggedReadOnlyPrepare", this);
    assertTopLevel();
    Tr.event (tc, "prepared read-only", this);
    family.hasPreparedReadOnly = false;
    family.isLoggingPrepare = false;
    family.isLocallyReadOnly = true;

    // Returns true when the prepare is complete without a record. Heuristic outcomes, deferred
    // commit, or a controllee that still cares force a record, and isLocallyReadOnly is cleared on
    // those paths.
    if (family.localHeuristicOutcomeCount == 0 && !family.isHeuristicDamageAcknowledgementMissing) {

      if (family.commitDeferred) {
        Tr.exit (tc, "commit deferred -- must log", this);
        family.isLocallyReadOnly = false;
        return false;
      }

      if (family.distributedOutcomeRequirements != 0) {
        Tr.event (tc, "distributed outcome required", this);

        if (family.completeOutcomeRequirements != 0) {
          Tr.exit (tc, "complete outcome also required -- must log", this);
          family.isLocallyReadOnly = false;
          return false;
        }

        if (family.isSubtreeFinishedOrEphemeral) {
          Tr.event (tc, "no controllees care -- do not log", this);
          PrepareLoggingCompleted();
        } else if (family.isTreeOtherwiseReadOnly) {
          Tr.event (tc, "otherwise read-only -- do not log", this);
          PrepareLoggingCompleted();
        } else {
          Tr.exit (tc, "another application not read-only -- must log", this);
          return false;
        }
      }
      else {
        // No distributed outcome optimization.
        if (family.isSubtreeFinished || service.trConfig.clientIsEphemeral) {
          Tr.event (tc, "totally read-only", this);
          // With nothing left to prepare, the pending request is dropped, and a commit response is
          // owed in place of a prepare response.
          family.prepareRequestTransaction = null;
          if (family.prepareResponseRequired) {
            family.commitResponseRequired = true;
          }
          event_Ended ();
          this.family.setNoOutcomeNeeded();
          event_DeliverLocalCommit ();
        } else {
          Tr.event (tc, "locally read-only, but controllees care", this);
          this.family.setNoOutcomeNeeded();
          event_DeliverLocalCommit();
          if (family.isSubtreeFinishedOrEphemeral) {
            // All of our controllees are ephemeral clients.
            Tr.event (tc, "controllees are all ephemeral, so we do not log", this);
            // This path calls PrepareCompleted directly, with no family wakeup and no
            // deferred-undo restart.
            PrepareCompleted ();
          } else if (family.isTreeOtherwiseReadOnly) {
            Tr.event (tc, "otherwise  read-only -- do not log", this);
            PrepareLoggingCompleted();
          } else {
            Tr.exit (tc, "read-only, controllees care");
            return false;
          }
        }
      }
    } else {
      // Heuristic outcomes outstanding.
      Tr.exit (tc, "heuristics outstanding -- must log", this);
      family.isLocallyReadOnly = false;
      return false;
    }

    Tr.exit (tc, "LoggedReadOnlyPrepare");
    return true;
  }

  private void PrepareLoggingCompleted () {
    Tr.entry (tc, "PrepareLoggingCompleted", this);
    assertTopLevel();
    event_WakeupFamilyBlockEvent ();
    // A deferred undo takes precedence unless a global commit is being logged.
    if (family.isUndoDeferred && !family.isLoggingGlobalCommit) {
      event_RestartDeferredUndo ();
    } else {
      PrepareCompleted ();
    }
    Tr.exit (tc, "PrepareLoggingCompleted");
  }

  private void PrepareCompleted () {
    Tr.entry (tc, "PrepareCompleted", this);
    assertTopLevel();

    // Clearing the request stops MigrateCoordinatorTimeout and PrepareResponseTimeout from
    // treating a prepare as pending.
    family.prepareRequestTransaction = null;

    event_BecomePrepared ();
    if (family.isLoggingGlobalCommit) {
      family.isLoggingGlobalCommit = false;
      if (family.commitDeferred) {
        Tr.event (tc, "application-directed prepare", this);
        executeCallback (3);
      } else {
        Tr.event (tc, "global commit", this);
        family.isGloballyCommitted = true;
        event_RecordLocalStateChange(6);
        event_Ended();
        event_DeliverLocalCommit();
        // Remote commits are delivered only when the subtree is not finished.
        if (!family.isSubtreeFinished) {
          event_DeliverRemoteCommit();
        }
      }
    } else if (family.isTreePrepared && !family.commitDeferred) {
      Tr.event (tc, "logged prepare early; now committed", this);
      // Clearing migrationTarget keeps the re-entered event_LogPrepareRecord from attempting
      // migration; false matches its assertion for the already-prepared path.
      family.migrationTarget = null;
      event_LogPrepareRecord (false);
    } else {
      Tr.event (tc, "prepare", this);
      AskForOutcome(family.prepareResponseRequired);
    }
    Tr.exit (tc, "PrepareCompleted");
  }

  /**
   * Asks the controller for the commit outcome. If requested, a prepare
   * response (or a migration message while migrating) is sent to the
   * controller site first. The outcome timeout is started in any case.
   *
   * @param respondToController <b>(input, boolean)</b>
   *        If set then a prepare response is sent to the controller.
   *
   * @return
   *   None.
   */
  final void AskForOutcome (boolean respondToController) {
    Tr.entry (tc, "AskForOutcome", this);
    if (respondToController) {
      // The message kind follows migrationTarget, as in OutcomeTimeout. The response is sent once
      // here; later resends come from OutcomeTimeout.
      sendLater(topAncestor().localSite.controllerSite(), family.migrationTarget != null ? 15 : 51,
                service.eventDeliveryTimeouts.prepareResponse);
      family.prepareResponseRequired = false;
    }
    
    family.outcomeTimeoutTag = addTimeout(service.eventRetransmitTimeouts.prepareResponse, new OutcomeTimeout());
    Tr.exit (tc, "AskForOutcome");
  }

  /**
   * Makes this application become the coordinator.
   * @param
   *   None.
   * @return
   *   None.
   */
  final void event_BecomeCoordinator () {
    Tr.entry (tc, "event_BecomeCoordinator", this);
    assertTopLevel();

    // We enter ourselves in the site list as recoverable and reachable before proposing ourselves
    // as coordinator.
    SiteData coord = siteList.insert(ourApplId());
    coord.setIsRecoverable();
    coord.setIsReliablyTransitivelyReachable();
    Util.Assert (!service.trConfig.clientIsEphemeral);

    // Any nonzero result means another coordinator was already proposed, and the transaction
    // aborts.
    if (event_ProposeCoordinator (ourApplId(), true, false) != 0) {
      event_SetTranAbort(1136);
      event_Abort(false);
      Tr.exit (tc, "mismatched coordinator");
      return;
    }

    // Clear any controller we had recorded for ourselves.
    if (coord.controllerSite() != null) {
      coord.setControllerSite (null);
      coord.setIsControllerLost (false);
      coord.incrementStateTicker();
    }

    family.setIsCommitInitiator();
    family.setFinalPrepare();

    family.commitDesired = !family.commitDeferred;

    //
    // Set up controller on *next-level* participants!
    //
    for (int i = 0; i < siteList.list.length; ++i) {
      SiteData siteData = siteList.list[i];
      // Only indirect participants of other applications that have no controller yet get the local
      // site as controller.
      if (siteData.controllerSite() == null &&
          siteData.applId != ourApplId() &&
          siteData.isIndirectParticipant()) {
        siteData.setControllerSite (localSite);
      }
    }

    // Set before the validity check. The retry loop in event_LocalPrepareWork repeats only while
    // this is non-null.
    family.prepareRequestTransaction = this;
    event_ProcessSiteList ();
    // The site list is processed before beginning to prepare.
    if (event_PrepareIsValid(true)) {
      event_LocalPrepareWork ();
    }
  
    Tr.exit (tc, "event_BecomeCoordinator");
  }

  /**
   * Migrates the coordinator to the target site. If it is safe, the
   * transaction is prepared locally first; otherwise a migration message
   * is sent to the target and retransmitted on timeout.
   *
   * @param target (input, Site)
   * @return None.
   */
  final void event_MigrateCoordinator (Site target) {
    Tr.entry (tc, "event_MigrateCoordinator", this);
    family.unsetIsCommitInitiator();
    family.commitDesired = false;
    family.retriesRemaining = service.eventRetryLimits.prepare;
    // && binds tighter than ||. A migrate message is sent unless the target is reachable and
    // recoverable, we are not locally prepared, and either the client is ephemeral or a
    // pre-prepare is pending and it is safe.
    if (!target.isReachable() ||
        !target.isRecoverable() /*don't migrate to ephemerals*/ ||
        family.isLocallyPrepared ||
        !(service.trConfig.clientIsEphemeral ||
        family.prePreparePending && event_SafeToPrepareBeforeMigrating(target))) {

      sendLater(target, 15, service.eventDeliveryTimeouts.migrate);
      family.migrateCoordinatorTimeoutTag = addTimeout(service.eventRetransmitTimeouts.migrate, new MigrateCoordinatorTimeout());
    } else {
      // Prepare locally before migrating.
      target.isPotentialController = true;
      event_AddEligibleController(target);
      // Setting migrationTarget makes event_LogPrepareRecord recheck safety, and makes
      // AskForOutcome send the migrate message in place of the prepare response.
      family.migrationTarget = target.applId;
      family.prepareResponseRequired = true;
      event_ProcessSiteList();
      event_LocalPrepareWork();
    }

    Tr.exit (tc, "event_MigrateCoordinator");
  }

  /**
   * Attempts the last-call optimization: if the callee is recoverable and
   * reachable and this client is ephemeral, the prepare callbacks are run
   * and the callee becomes the controller.
   * @param callee (input, Site)
   * @return false if the transaction was aborted during the attempt,
   *         true otherwise.
   */
  final boolean event_AttemptLastCallOptimization (Site callee) {
    Tr.entry (tc, "event_AttemptLastCallOptimization", this);
    if (callee == null) {
      Tr.event (tc, "callee unknown", this);
    } else if (!callee.isRecoverable()) {
      Tr.event (tc, "callee not recoverable", this);
    } else if (!callee.isReachable()) {
      Tr.event (tc, "callee not reachable", this);
    } else if (!service.trConfig.clientIsEphemeral) {
      Tr.event (tc, "not ephemeral", this);
    } else if (family.prepareTransactionalCallbacksRegistered) {
      Tr.event (tc, "transactional callbacks registered", this);
    } else {
      Tr.event (tc, "optimization proceeding", this);
      // Set before the callbacks so event_AddEligibleController does not treat us as commit
      // initiator during the last call.
      family.lastCallInProgress = true;
      event_Deactivate();
      ExecuteBeforePrepareCallbacks();
      // Only an abort during the callbacks returns false; every reason for skipping the
      // optimization returns true.
      if (isAborted()) {
        Tr.exit (tc, "aborted");
        return false;
      }
      family.prepareCallbacksCompleted = true;
      callee.isPotentialController = true;
      event_AddEligibleController(callee);
      event_BecomePrepared();
    }
    Tr.exit (tc, "event_AttemptLastCallOptimization");
    return true;
  }

  /**
   * This timeout handler is applied when a subordinate has not yet
   * responded to a migration message. The message is resent to the
   * chosen coordinator until the retries run out, and then the
   * family is aborted.
   */
  final class MigrateCoordinatorTimeout implements TimeoutInterface {
    public void timeout(Object ignored) {
      // If the family cannot be locked, the handler ends without unlocking and without
      // rescheduling.
      if (!lockFamily()) {
        return;
      }
      // Retransmission stops once a prepare is pending or the family is locally prepared or
      // resolved.
      if (family.prepareRequestTransaction != null || family.isLocallyPrepared || family.isLocallyResolved) {
        // not during prepare, not after local prepare
        unlockFamily();
        return;
      }
      Site target = event_ChooseCoordinator();
      // The coordinator is chosen afresh on each retry. This shares retriesRemaining with prepare,
      // which event_MigrateCoordinator reset. At zero retries, or with no target, the family
      // aborts.
      if (family.retriesRemaining != 0 && target != null) {
        --family.retriesRemaining;
        target.alternateAddress();
        sendLater(target, 15, service.eventDeliveryTimeouts.migrate);
        family.migrateCoordinatorTimeoutTag = addTimeout(service.eventRetransmitTimeouts.migrate, this);
      } else {
        event_AbortEntireFamily(1065);
      }
      unlockFamily();
    }
  }

  /**
   * This timeout handler is applied while the outcome of a transaction
   * is awaited. A prepare response is resent to the controller, and
   * every so many retries a broadcast is sent as well.
   */
  class OutcomeTimeout implements TimeoutInterface {
    public void timeout(Object ignored) {
      if (!lockFamily()) {
        return;
      }
      // Stops with no new timeout once the family is deleted, has nothing left to resolve, is
      // globally committed, or has a finished subtree and is not a locally prepared
      // non-coordinator.
      if (family.deleted() || (family.nonAbandonedTransactionCount == 0 && family.localHeuristicOutcomeCount == 0) ||
          family.isGloballyCommitted ||
          (!(family.isLocallyPrepared && family.coordinator != ourApplId()) && family.isSubtreeFinished)) {
        unlockFamily();
        return;
      }

      topAncestor().localSite.controllerSite().alternateAddress();

      sendLater(topAncestor().localSite.controllerSite(), family.migrationTarget != null ? 15 : 51,
            service.eventDeliveryTimeouts.prepareResponse);
      // The limit is used as a divisor and must be nonzero. With a limit of 5, the rebroadcast
      // happens when the count is 5, 10, 15 and so on, never on the first resend, since the count
      // is incremented afterwards.
      if (family.outcomeRequestCount != 0 && family.outcomeRequestCount % service.eventRetryLimits.prepareResponse == 0) {
        // Rebroadcast on every retry-limit'th attempt.
        event_BeginBroadcast();
        localSite.hasSeenOutgoingBroadcast = false;
        event_SetBroadcastParameters (true, false);
        event_SendBroadcast ();
      }
      ++family.outcomeRequestCount;
      family.outcomeTimeoutTag = addTimeout(service.eventRetransmitTimeouts.prepareResponse, this);

      unlockFamily();
    }
  }

  /**
   * This is the timeout handler for a prepare request sent to
   * a subordinate that has not yet responded. We resend it
   * for a certain number of times and then give up.
   */
  class PrepareResponseTimeout implements TimeoutInterface {
    public void timeout(Object ignored) {
        if (!lockFamily()) {
          return;
        }

        // Resends only while a prepare request is pending and the subtree is unprepared; otherwise
        // no new timeout is set.
        if (family.prepareRequestTransaction != null && !family.isSubtreePrepared) {
          if (family.retriesRemaining != 0) {
            Tr.event (tc, "resending prepare", this);
            for (int i = 0; i < siteList.list.length; ++i) {
              Site siteData = siteList.list[i];
              if (siteData.mustBePrepared) {
                siteData.alternateAddress();
              }
            }
            --family.retriesRemaining;
            // SendPrepareRequests registers the next timeout, so the handler is not re-added here.
            SendPrepareRequests();
          }
          else {
            Tr.event (tc, "no more retries", this);
            event_AbortEntireFamily(1064);
          }
        } else {
          Tr.event (tc, "no longer waiting for controllees", this);
        }

        unlockFamily();
      }
    }

  /**
   * Prepares the family for a one-phase commit if every precondition
   * holds.
   * @return true iff the family is now prepared for a one-phase commit.
   */
  final boolean event_OnePhaseCommit() {
    event_ProcessSiteList();
    // One-phase commit needs a fully quiet, already-prepared subtree that is last to prepare. It
    // also needs no recovery services, no heuristics, no outcome requirements, and no deferred
    // commit.
    if (!family.lastCallInProgress
              && !family.prepareWasInterrupted
              && outstandingRPCs == 0 && outstandingChildren == 0 // no work in progress
              && family.isSubtreePrepared && !family.isLoggingPrepare && family.migrationTarget == null
              && !family.isLocallyPrepared && family.isLastToPrepare
              && family.recServices == null && family.localHeuristicOutcomeCount == 0 && !family.isHeuristicDamageAcknowledgementMissing
              && family.completeOutcomeRequirements == 0 && !family.commitDeferred
              && event_PrepareIsValid(false)) {
      // A distributed outcome requirement blocks one-phase commit unless no controllee cares or
      // the tree is otherwise read-only.
      if (!family.isSubtreeFinishedOrEphemeral && !family.isTreeOtherwiseReadOnly
          && family.distributedOutcomeRequirements != 0) {
        return false;
      }
      event_BecomePrepared();
      // DonePrepareCallbacks consumes this flag and commits without logging a prepare record.
      family.isPerformingOnePhaseCommit = true;
      return true;
    }
    return false;
  }

  /**
   * Undoes a one-phase commit preparation that did not succeed.
   */
  final void event_OnePhaseFailure() {
    event_BecomeUnprepared();

    family.isPerformingOnePhaseCommit = false;
  }
}
