package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Vector;

abstract class EventCommit
  extends EventControl	
  implements TranTrace
{
  private static final TraceComponent tc = Tr.register(EventCommit.class);

  //
  // Creation/Initialization
  ///
  EventCommit(Tran t_, Trec r_) {super(t_, r_);}

  //
  // Local attempt to commit the transaction subtree.
  ///
  final void event_DeliverLocalCommit()
  {
    Tr.entry(tc, "event_DeliverLocalCommit", this);
    assertTopLevel();
    // While isEligibleToEnd is set, nothing is delivered.
    if (isEligibleToEnd) {
      Tr.exit(tc, "not ended yet", this);
      return;
    }
    // Distribute commit heuristic outcomes to the various local
    // members of the transaction family.
    if (family.isGloballyCommitted)
    if (family.localHeuristicOutcomeCount != 0) {
      Trec t0 = this;
      while (t0 != null) {
	SiteData localsite = t0.localSite;
	if (localsite.hasForcedHeuristicAbort()
	|| localsite.hasRecordedHeuristicAbort())
	  t0.event_NoteHeuristicDamage();
	else if (localsite.hasForcedHeuristicCommit()
	     ||  localsite.hasRecordedHeuristicCommit())
	  t0.event_ResolveHeuristicOutcome();
	t0 = t0.nextRelative(this);
      }
    }

    // If the commit has not been delivered yet, deliver it once the
    // family is prepared, read-only or resolved.
    //
    if (family.isLoggingCommit || family.isLocallyResolvedThisExecution)
      Tr.exit(tc, "already delivered");
    else {
    if (family.isLocallyPrepared || family.isLocallyReadOnly || family.isLocallyResolved) {
      PerformanceMetrics perfMetrics = family.perfMetrics;
      if (perfMetrics != null)
      if (family.perfMetrics_committingTime == 0L)
      {
        family.perfMetrics_committingTime = perfMetrics.committing
          (family.perfMetrics_preparingTime);
      }

      // Serialize delivery and get a new timestamp.
      family.isLoggingCommit = true;
      family.updateStamp();


      // Log a forced heuristic commit outcome unless the client is
      // ephemeral or the outcome has already been logged.
      if (!service.trConfig.clientIsEphemeral)
      if (localSite.hasForcedHeuristicCommit())
      if (!isForcedOutcomeLogged)
        {event_LogForcedOutcome(true);}

      // If there are recovery services registered, deliver the
      // commit to each of them, unless a heuristic abort was forced
      // locally.
      {Vector recServices = family.recServices;
       if (recServices != null)
       if (!localSite.hasForcedHeuristicAbort()) {
         unlockRef();
	 // The field doubles as the loop index. Services run last-registered first with the lock
	 // released, and those that are not Commit are skipped.
	 for (recoveryServiceBeingCalled=recServices.size()-1; recoveryServiceBeingCalled>=0; recoveryServiceBeingCalled--) {
           Object c = recServices.elementAt(recoveryServiceBeingCalled);
           if (c instanceof RecoveryInterface.Commit)
             ((RecoveryInterface.Commit)c).commit((Transaction)this, null);
         }
         relockDeref();
       }}

      // Handle the local commit record delivery ourselves.
      event_LoggedLocalCommit();
      Tr.exit(tc, "event_DeliverLocalCommit");
      return;
    }
    Tr.exit(tc, "not prepared; "+family.nonAbandonedTransactionCount+"family members still viable", this);
    }
  }

  //
  // Called once the local commit has been delivered: marks the
  // family resolved and runs the resolution work from the top of
  // the tree.
  //
  final void event_LoggedLocalCommit()
  {
    Tr.entry(tc, "LoggedLocalCommit", this);
    family.isLoggingCommit         = false;
    family.isLocallyResolved          = true;
    family.isLocallyResolvedThisExecution = true;

    // Run the "during resolution" callbacks, then the after
    // resolution work.
    if (topAncestor().event_DuringResolutionWork())
      topAncestor().event_AfterResolutionWork();

    Tr.exit(tc, "LoggedLocalCommit");
  }

  //
  // Run the "during resolution" callbacks over the tree.  Always
  // reports that the after resolution work may proceed.
  ///
  final boolean event_DuringResolutionWork()
  {
    boolean result = false;
    Tr.event(tc, "event_DuringResolutionWork", this);

    executeCallbackTree(4);
    result = true;

    return result;
  }

  //
  // After resolution work always is at the top of the tree.
  ///
  final void event_AfterResolutionWork()
  {
    Tr.entry(tc, "event_AfterResolutionWork", this);
    // Setting isLocallyResolvedExternally first makes addCallback_ refuse further
    // during-resolution callbacks. After-resolution registration is refused only once these
    // callbacks have run.
    family.isLocallyResolved            = true;
    family.isLocallyResolvedThisExecution = true;
    family.isLocallyResolvedExternally    = true;
    event_WakeupFamilyBlockEvent();
    topAncestor().executeCallbackTree(5);
    family.isLocalResolutionComplete     = true;
    topAncestor().event_TryToFinish();
    Tr.exit(tc, "event_AfterResolutionWork");
  }

  ///
  // Deliver (or redeliver) the commit outcome to every involved site
  // controlled by this one.  A non-recoverable site is given up on
  // once its delivery limit has been exceeded.
  ///
  final void event_DeliverRemoteCommit()
  {
    Tr.entry(tc, "event_DeliverRemoteCommit", this);
    Site topsite = localSite;
    assertTopLevel();

    // Every eventRetryLimits.commit deliveries, broadcast the outcome
    // instead of sending it to each site.
    //
    boolean moveAddresses = 
      family.outcomeDeliveryCount != 0
      && (family.outcomeDeliveryCount % service.eventRetryLimits.commit) == 0
         ;
    
    // Do the real work.
    for (int i =0; i<siteList.list.length; i++) {
      Site participant = siteList.list[i];
      if (participant.controllerSite() != topsite)
        continue;
      if (EventSiteState.IS_STATE_UNINVOLVED(participant.state()))
        continue;

      // Each redelivery, but not the first, switches the site to its alternate address.
      if (family.outcomeDeliveryCount > 0)
        participant.alternateAddress();

      // Once the delivery limit is exceeded, give up on a site.
      if (!participant.isRecoverable()) {
        // The family limit is used if it is nonzero, else the service default, and it is capped by
        // the site's own requirement.
        int deliveryLimit = family.outcomeDeliveryLimit != 0
          ? family.outcomeDeliveryLimit
          : service.eventMiscTimeouts.outcomeDefault;

        if (deliveryLimit > participant.outcomeRequirementLimit())
          deliveryLimit = participant.outcomeRequirementLimit();


        // With a limit of 60000 and a retransmit interval of 5000, the site is given up after
        // delivery count 12 is exceeded.
        if (family.outcomeDeliveryCount > deliveryLimit / service.eventRetransmitTimeouts.commit) {
          participant.setState(0);
          event_ProcessSiteList();
          // If dropping this site finished the subtree, no resend or timer is set up.
          if (family.isSubtreeFinished) {
	    Tr.event(tc, "abandoning last (ephemeral) controllee", this);
	    if (family.isLocalResolutionComplete)
	      event_TryToFinish();
	    Tr.exit(tc, "event_DeliverRemoteCommit (abandoning)");
            return;
	  }
        }
      }

      // When broadcasting, the sites are reached by the broadcast
      // below instead.
      //
      if (moveAddresses)
	continue;

      // Queue the outcome for delivery to this site.
      //
      sendLater(participant, 51,
        service.eventDeliveryTimeouts.commit);
    }

    // Send broadcast if desired.
    //
    if (moveAddresses) {
      event_BeginBroadcast();
      topsite.hasSeenOutgoingBroadcast = false;
      event_SetBroadcastParameters(true, false);
      event_SendBroadcast();
    }
    
    // Add a timer for resending the commit, and update the
    // count of how often this has been done.

    family.outcomeDeliveryCount++;
    family.outcomeAcknowledgementTimeoutTag = addTimeout(
      service.eventRetransmitTimeouts.commit,
      new CommitResponseTimeout()
      );
    Tr.exit(tc, "event_DeliverRemoteCommit");
  }

  /**
   * Timeout that redelivers the commit outcome while the subtree
   * has not finished.
   */
  class CommitResponseTimeout
    implements TimeoutInterface
    {
      public void timeout(Object tag)
      {
        // If the family can no longer be locked, no redelivery happens and no new timer is added,
        // so the resend chain ends.
        if (!lockFamily()) {
          Tr.event(tc, "CommitResponseTimeout: no family");
          return;
        }
	Tr.entry(tc, "CommitResponseTimeout", this);
	// Once the subtree has finished, the chain also ends here.
	if (!family.isSubtreeFinished)
	  event_DeliverRemoteCommit();
        unlockFamily();
	Tr.exit(tc, "CommitResponseTimeout");
      }

    }
}
