/*
 * Handles incoming protocol messages for a transaction family: prepare requests, message arrivals
 * (complete, incomplete, invalid, empty and null), state and lost-state messages, coordinator
 * migration and broadcast relaying. Each handler reads and updates flags on the shared family
 * object and on site records in siteList. It then either queues a reply with sendLater or hands
 * control to other event_ methods. Broadcast flags live on the top-level transaction.
 * event_BeginBroadcast or event_ContinueBroadcast prepare the per-site outgoing flags, and
 * event_SendBroadcast sends to the qualifying sites and then resets those flags.
 */
package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

abstract class EventMessage extends EventPrepare {

    private static final TraceComponent tc =
	Tr.register (EventMessage.class);

    EventMessage (Tran exemplar, Trec family)
    {
	super (exemplar, family);
    }

    /**
     * Adds the address to localSite only when the address or the comm service differs, by
     * reference, from the pair cached on family. The cache is then updated, so later arrivals over
     * the same path do nothing here.
     */
    final void addLocalAddress
	(Address localAddress, TrComm usualCommServiceId)
    {
	Tr.entry (tc, "addLocalAddress", this);
	if (localAddress != family.usualLocalAddress
	    || usualCommServiceId != family.usualCommServiceId) {
	    SiteAddress address =
		localSite.addAddress
		    (usualCommServiceId, localAddress, true);
	    // The new site address is flagged as matching replies only when the comm service promised
	    // this locally.
	    if (usualCommServiceId.locallyPromisedToMatchReplies)
		address.setAddressMatchesReplies();
	    family.usualCommServiceId = usualCommServiceId;
	    family.usualLocalAddress = localAddress;
	}
	Tr.exit (tc, "addLocalAddress");
    }


    /**
     * The state ticker is unpacked before the initialization check. Every rejection branch falls
     * through to the sendLater call at the end. Only the accepted branch returns early without
     * sending it.
     */
    final void event_PrepareMessage
	(TrBuffUnpack u, Site transactionCoordinatorSite) 
    throws UnpackFailure {
	Tr.entry (tc, "event_PrepareMessage", this);
	
	SiteData local = localSite.topLevelSite;
	int stateTicker = u.unpackInt();
	
	if (!family.hasBeenInitialized)
	{
	    Tr.exit (tc, "not initialized");
	    return;
	}

	// The ticker comparison applies only to nested transactions, which have a non-null parent. A
	// top-level transaction never takes the stale branch.
	if (parent() != null && local.stateTicker()!= stateTicker)
	{
	    Tr.event (tc, "stale state", this);
	}
	else if (local.isPrepareRecursive)
	{
	    Tr.event (tc, "already prepared", this);
	}
	else if (family.isLocallyResolved)
	{
	    Tr.event (tc, "already resolved", this);
	}
	else if (family.nonAbortedTransactionCount == 0)
	{
	    Tr.event (tc, "no work", this);
	}
	else if (isAborted())
	{
	    Tr.event (tc, "aborted", this);
	}
	else
	{
	    com.ibm.ejs.util.Util.Assert (!family.isFinished);
	    event_AddEligibleController (transactionCoordinatorSite);
	    // A prepare is accepted only when the sender's applId equals the current controller's. In
	    // that case the migrate-coordinator timer is cancelled, a prepare response is marked as
	    // required, and this transaction is recorded as the one that requested the prepare.
	    if (controllerSite() != null
			&& transactionCoordinatorSite.applId == controllerSite().applId)
	    {
		service.trtimer.remove(family.migrateCoordinatorTimeoutTag);
			family.migrateCoordinatorTimeoutTag = null;
		family.prepareResponseRequired = true;
		family.prepareRequestTransaction = this;
		if (event_PrepareIsValid(true))
		    event_LocalPrepareWork();
		Tr.exit (tc, "done");
		return;
	    } 
	    else
	    {
		Tr.event (tc, "sender not our controller", this);
	    }
	}    
	// Reached by every rejected case, including a sender that is not our controller.
	sendLater (transactionCoordinatorSite, 51, 0);
	Tr.exit (tc, "event_PrepareMessage");
    }
    
    /**
     * Records the sender's address and sets hasIncompleteMessageBeenReceived, so a later empty
     * message from any source runs full event_MessageArrival processing. The family is aborted
     * with code 1034 only when it is not yet locally prepared. The reply with code 52 is sent
     * either way.
     */
    final void event_IncompleteMessageArrival(Site source,
				    TrComm commServiceId,
				    Address myAddress,
				    Address sourceAddress) {
        Tr.entry (tc, "event_IncompleteMessageArrival", this);
        
        source.addAddress (commServiceId, sourceAddress, true);
        family.hasIncompleteMessageBeenReceived = true;
    	boolean clientIsFullyPrepared = 
    			family.isLocallyPrepared;
    	if (!clientIsFullyPrepared) {
    		     event_AbortEntireFamily(
    		     1034);
    	}
        sendLater (source, 52, 0);
        Tr.exit (tc, "event_IncompleteMessageArrival");
    }
    
    /**
     * Only sets the damaged-message flag; no reply is sent and nothing is aborted.
     */
    final void event_InvalidMessageArrival(Site source,
														TrComm commServiceId,
														Address myAddress,
														Address sourceAddress) {
    	// Mark as having a damaged incoming message
		Tr.event (tc, "event_InvalidMessageArrival", this);
    	family.hasIncompleteMessageBeenReceived = true;
    }
    
    final void event_EmptyMessageArrival (Site source,
				    TrComm commServiceId,
				    Address myAddress,
				    Address sourceAddress) {
        Tr.entry (tc, "event_EmptyMessageArrival", this);
        // Despite its name, local here is the sender's top-level site, not ours.
        SiteData local = source.topLevelSite;
		// When an incomplete message was seen earlier, the full arrival processing runs first. The
		// reachability and address updates after it then repeat what that call already did.
		if (family.hasIncompleteMessageBeenReceived) {
			event_MessageArrival (source, commServiceId, myAddress,
							 sourceAddress);
		}
		local.setIsReachable();
		local.setIsReliablyTransitivelyReachable();
		addLocalAddress (myAddress, commServiceId);
        Tr.exit (tc, "event_EmptyMessageArrival");
    }
    
    /**
     * Work that needs no initialized family runs first: reachability, acknowledgement, local state
     * catch-up, aborts and the heuristic damage report. The method returns early if the family is
     * uninitialized or nothing was packed. Otherwise it scans the site list, sends any pending
     * prepare requests and may drive the global commit. The family block event is woken only on
     * the path that reaches the end.
     */
    final void event_MessageArrival (Site source,
				    TrComm commServiceId,
				    Address myAddress,
				    Address sourceAddress) {
        Tr.entry (tc, "event_MessageArrival", this);
        Trec top = topAncestor();
		 boolean sitesReadyToCommit = false;
		 boolean sitesLostOrAborted = false;
		 SiteData local = source.topLevelSite;
		 Site site;

		 com.ibm.ejs.util.Util.Assert (source != null);
		 local.setIsReachable();
		 local.setIsReliablyTransitivelyReachable();
		 addLocalAddress (myAddress, commServiceId);

		 // Stamps the sender with the family's current stamp only once all data has been
		 // acknowledged.
		 if (family.allDataAcknowledged) {
		     source.localDataAcknowledged = family.currentStamp();
	     }
	 
		 if (EventSiteState.IS_STATE_PREPARED (top.localSite.state()) && !family.isLocallyPrepared) {
			 event_RecordLocalStateChange (7);
		 }
		 if (top.localSite.isControllerLost()) {
		     event_BecomeUnprepared();
		 }
		 // Walks the dangerous-transaction chain through nextDeadTransaction and aborts each entry
		 // with true.
		 for (Trec transaction = family.firstDangerousTransaction; transaction != null; transaction = transaction.nextDeadTransaction) {
			 transaction.event_Abort (true);
		 }
		 // Remote kill takes precedence over remote abort, so event_Abort runs at most once here.
		 if (wasRemotelyKilled) {
			 event_Abort (true);
		 } else if (wasRemotelyAborted) {
			 event_Abort (false);
		 }
		 if (wasRemotelyEnded) {
			 event_Ended();
		 }
		 if (family.damagedSites != null) {
			 event_ReportHeuristicDamage();
		 }
	 
		 if (!family.hasBeenInitialized) {
			 Tr.event (tc, "not initialized", this);
			 // An uninitialized family that was re-infected is marked completely dead, both flags.
			 // Its state is returned to the sender unless the sender's top-level site is
			 // uninvolved.
			 if (family.wasLocalSiteReinfected) {
				 Tr.event (tc, "previously active", this);
				 top.event_RecordLocalStateChange (2);
				 Family f = family;
				 f.isCompletelyDead = true;
				 family.isLegallyCompletelyDead = true;
				 if (!EventSiteState.IS_STATE_UNINVOLVED (local.state())) {
					 Tr.event (tc, "returning our state", this);
					 sendLater (source, 51, 0);
				 }
			 }
			 Tr.exit (tc, "uninitialized");
			 return;
		 }
	 
		 if (family.firstSitePacked == null) { // we have had no work
			 Tr.exit (tc, "nothing interesting");
			 return;
		 }
		 top.event_ProcessSiteList();
	 
		 // Re-infection of an initialized family unprepares it and aborts the whole family.
		 if (family.wasLocalSiteReinfected) {  // fully abort tree
			 event_BecomeUnprepared();
			 event_AbortEntireFamily (1034);
			 Tr.exit (tc, "reinfected");
			 return;
		 }
	 
		 // Sites whose state ticker is 0 are skipped. Any site in state 6 or 5 makes
		 // sitesReadyToCommit true.
		 for (int i = 0; i < top.siteList.list.length; i++) {
			 site = top.siteList.list[i];
			 if (site.stateTicker() != 0) {
				 if (site.state() == 6 || site.state() == 5) {
					 sitesReadyToCommit = true;
				 }
				 if (site.hasLostWork() || EventSiteState.IS_STATE_FULLY_ABORTED (site.state())) {
					  // If the failing site is our controller while we are locally prepared, we
					  // become unprepared. The check that follows reads isLocallyPrepared again
					  // after that call.
					  if (family.isLocallyPrepared && OurController() == site.applId) {
						   if (service.trConfig.clientIsEphemeral && (site.state() == 2) && !site.hasLostWork()) {
								event_EphemeralOutcomePossible();
						   }
							event_BecomeUnprepared();
					  }
					  if (!family.isLocallyPrepared) {
						   event_HandleFailedParticipant (site,
										  1034);
					  }
					  // Fully aborted sites lose their controller reference. Lost-work sites keep
					  // theirs.
					  if (EventSiteState.IS_STATE_FULLY_ABORTED (site.state())) {
						   site.setControllerSite (null);
					  }
					  sitesLostOrAborted = true;
				 }
			 }
		}
	
		// The site list is processed a second time only when the scan found a lost or aborted
		// site.
		if (sitesLostOrAborted) {
		     top.event_ProcessSiteList();
		}
		
		 // Once the prepare callbacks have completed without interruption, each site that must
		 // prepare and was not yet asked receives a prepare request. Setting hasBeenAskedToPrepare
		 // keeps repeated arrivals from asking it again.
		 if (family.prepareRequestTransaction != null && family.prepareCallbacksCompleted && !family.prepareWasInterrupted) {
			 for (int i = 0; i < top.siteList.list.length; i++) {
				 site = top.siteList.list[i];
				 if (site.mustBePrepared && !site.hasBeenAskedToPrepare) {
					 sendLater (site, 11, service.eventDeliveryTimeouts.prepare);
					 site.hasBeenAskedToPrepare = true;
					 
				 }
			 }
		 }
	 
		 // isGloballyCommitted is set first, so this block runs at most once per family. A commit
		 // response is skipped only for an ephemeral client when alwaysSendCommitResponse is off.
		 // Remote commit is delivered only while the subtree is unfinished.
		 if (sitesReadyToCommit && !family.isGloballyCommitted) {
			 family.isGloballyCommitted = true;
			 service.trtimer.remove (family.outcomeTimeoutTag);
			 family.outcomeTimeoutTag = null;
			 if (!service.trConfig.clientIsEphemeral
				 || service.eventOptions.alwaysSendCommitResponse) {
				  family.commitResponseRequired = true;
			 }
			 family.migrationTarget = null;
			 topAncestor().event_Ended();
			 topAncestor().event_DeliverLocalCommit();
			 if (!family.isSubtreeFinished) {
				  topAncestor().event_DeliverRemoteCommit();
			 }
		 }
	     event_WakeupFamilyBlockEvent();
	     Tr.exit (tc, "event_MessageArrival"); 
    }

	/**
	 * A lost state is treated as a failed participant only while we are not locally prepared.
	 */
	final void event_LostStateMessage
		(TrBuffUnpack u, Site source) 
	{
		Tr.entry (tc, "event_LostStateMessage", this);

		if (!family.isLocallyPrepared) {
		    event_HandleFailedParticipant (source,
						   1034);
		}
		
		Tr.exit (tc, "event_LostStateMessage");
	}

    /**
     * First completes any pending broadcast relay. Then it takes at most one action, checked in
     * order: ignore, log commit, log prepare, or try to finish.
     */
    final void event_StateMessage
	     (TrBuffUnpack u, Site source) 
    {
	Tr.entry (tc, "event_StateMessage", this);

	// The flag is cleared before relaying. The relay happens only if the top-level site has not
	// already seen the incoming broadcast.
	if (family.isUnpackingBroadcastMessage) {
	    family.isUnpackingBroadcastMessage = false;
	    if (!localSite.topLevelSite.hasSeenIncomingBroadcast) {
		event_ContinueBroadcast();
		event_SendBroadcast();
	    }
	}

	if (!family.hasBeenInitialized) {
	    Tr.event (tc, "not initialized", this);
	    
	} else if (family.isFinished || family.isLoggingFinished) {
	    Tr.event (tc, "already finished", this);
	    
	} else if (!family.isGloballyCommitted && family.isTreePrepared
		&& family.isLocallyPrepared && !family.commitDeferred) {
	    Tr.event (tc, "discovered commit -- logging it", this);
	    event_LogPrepareRecord (false);
	    
	} else if (family.prepareCallbacksCompleted
		&& !family.prepareWasInterrupted && !family.isLoggingPrepare
		&& !family.isLocallyPrepared && !family.isLocallyReadOnly
		&& family.isSubtreePrepared) {
	    // The prepare record is logged only when no transactions in the family remain active.
	    if (family.activeTransactions == 0) {
	        Tr.event (tc, "must prepare", this);
		  event_LogPrepareRecord (true);
	    } else {
		Tr.event (tc, "active transactions -- not preparing", this);
	    }
	    
	} else if (family.isLocalResolutionComplete
		   && family.isSubtreeFinished) {
	    Tr.event (tc, "finishing", this);
	    event_TryToFinish();
	}
	
	Tr.exit (tc, "event_StateMessage");
    }

    /**
     * Rejects the request with code 51 if we are aborted, dead or already asked, and raises a
     * protocol error if it came from ourselves or reaches a nested transaction.
     */
    final void event_MigrateCoordinatorMessage
	(TrBuffUnpack u, Site la_lastcoord) 
    {
	Tr.entry (tc, "event_MigrateCoordinatorMessage", this);
    boolean willCoordinate;
	Site coordinatorToBe;
	if (isAborted() || family.isCompletelyDead
	    || family.hasBeenAskedToCoordinate) {
	    sendLater (la_lastcoord, 51, 0);
	    Tr.exit (tc, "aborted");
	    return;
	} 
	if (la_lastcoord.applId == ourApplId()) {
	    event_ProtocolError();
	    Tr.exit (tc, "ourselves");
	    return;
	}
	// Set before initialization and before the nested check, so any later migrate request is
	// rejected even if this one fails.
	family.hasBeenAskedToCoordinate = true;
	if (!family.hasBeenInitialized) {
	    family_Initialize();
	}
	if (parent() != null) {
	    event_ProtocolError();
	    Tr.exit (tc, "not top-level");
	    return;
	}
	family.setFinalPrepare();
	event_BecomeUnprepared();
	event_RecordLocalStateChange (7);
	// Coordination is possible only for a non-ephemeral client whose local site has not declined.
	// Registered callbacks then decide through pleaseCoordinate. Without them, local activation
	// work runs and willCoordinate is left as computed.
	willCoordinate = !service.trConfig.clientIsEphemeral
				    && !localSite.willNotCoordinate();
	if (willCoordinate && pleaseCoordinateCallbacks() != null) {
	    willCoordinate = pleaseCoordinate();
	} else {
	    event_LocalActivationWork();
	}
	if (!willCoordinate) {
		localSite.setWillNotCoordinate();
	    // When declining, the role is passed to a chosen coordinator, which is asserted not to be
	    // ourselves, with code 15. If no coordinator can be chosen, the transaction aborts with
	    // code 1135.
	    if ((coordinatorToBe = event_ChooseCoordinator()) == null) {
			event_SetTranAbort (1135);
			event_Abort (false);
	    } else {
			com.ibm.ejs.util.Util.Assert(
					coordinatorToBe.applId != ourApplId());
			sendLater (coordinatorToBe, 
				15,
				service.eventDeliveryTimeouts.migrate);
		}
		Tr.exit (tc, "would not coordinate");
		return;
	} else {
		event_BecomeCoordinator();
	}
	Tr.exit (tc, "event_MigrateCoordinatorMessage");
    }

    /**
     * Inserts the sender into siteList by applId and records both addresses. It returns the bytes
     * built immediately by SendNow with code 51, rather than queueing a send.
     */
    final byte[] event_NullMessage
	    (TrComm commServiceId,
	     Application applId,
	     Address sourceAddress,
	     Address myAddress) 
    {
	Tr.event (tc, "event_NullMessage", this);
	Site source = siteList.insert (applId);
	source.addAddress (commServiceId, sourceAddress, true);
	addLocalAddress (myAddress, commServiceId);
	return service.trmsg.SendNow (source, this, 51);
    }

    final void event_ProtocolError() 
    {
	Tr.event (tc, "event_ProtocolError", this);
    com.ibm.ejs.util.Util.Warning
	("A protocol violation was detected.");
    com.ibm.ejs.util.Util.Exception();
	
    }

    /**
     * Always runs on the top-level transaction. It clears each site's outgoing flags and marks the
     * local site as seen so that it is never targeted. Broadcast parameters may be set after this
     * and before event_SendBroadcast.
     */
    final void event_BeginBroadcast() 
    {
	if (parent() != null) {
	    topAncestor().event_BeginBroadcast();
	    return;
	}
	Tr.entry (tc, "event_BeginBroadcast", this);

	for (int i=0; i<siteList.list.length; i++) {
	    SiteData Source = (SiteData) siteList.list[i];
	    Source.hasSeenOutgoingBroadcast = false;
	    Source.isOutgoingBroadcastTarget = false;
	}
	localSite.hasSeenOutgoingBroadcast = true;
	family.isOutgoingBroadcastTryingUnknownPaths = false;
	family.isOutgoingBroadcastAssumingReliableDelivery = false;
	family.isOutgoingBroadcastDirected = false;
	Tr.exit (tc, "event_BeginBroadcast");
    }

    final void event_SetBroadcastParameters
	(boolean broadcastTryUnknownPaths,
	 boolean broadcastOptimistic) 
    {

	Tr.event (tc, "event_SetBroadcastParameters", this);
	family.isOutgoingBroadcastTryingUnknownPaths = broadcastTryUnknownPaths;
	family.isOutgoingBroadcastAssumingReliableDelivery = broadcastOptimistic;
    }

    /**
     * Targets sites in the top ancestor's list that have not seen the broadcast, are reachable (or
     * unknown paths are allowed) and are not ourselves. It then resets the flags on this object's
     * own siteList, which is the same list on the top-level transaction.
     */
    final void event_SendBroadcast()
    {
		Tr.entry (tc, "event_SendBroadcast", this);

		for (int i=0; i<topAncestor().siteList.list.length; i++) {
		    Site site = topAncestor().siteList.list[i];
			if (!site.hasSeenOutgoingBroadcast
				&& (site.isReachable() || family.isOutgoingBroadcastTryingUnknownPaths)
				&& site.applId != ourApplId())
			{
				sendLater (site, 100, service.eventDeliveryTimeouts.broadcast);
			}
		}
		for (int i=0; i<siteList.list.length; i++) {
		    SiteData site = (SiteData) siteList.list[i];
		    site.hasSeenOutgoingBroadcast = false;
		    site.isOutgoingBroadcastTarget = false;
		}
		family.isOutgoingBroadcastTryingUnknownPaths = false;
		family.isOutgoingBroadcastAssumingReliableDelivery = false;
		family.isOutgoingBroadcastDirected = false;
		Tr.exit (tc, "event_SendBroadcast");
    }

    /**
     * Copies the incoming flags into the outgoing ones, so sites that already saw the broadcast
     * are skipped by event_SendBroadcast. The incoming seen flag is cleared for the next
     * broadcast.
     */
    final void event_ContinueBroadcast() 
    {
	if (parent() != null) {
	    topAncestor().event_ContinueBroadcast();
	    return;
	}
	Tr.entry (tc, "event_ContinueBroadcast", this);

	for (int i=0; i<siteList.list.length; i++) {
	    SiteData site = (SiteData) siteList.list[i];
	    site.hasSeenOutgoingBroadcast = site.hasSeenIncomingBroadcast;
	    site.hasSeenIncomingBroadcast = false;
	    site.isOutgoingBroadcastTarget = site.isIncomingBroadcastTarget;
	}
	family.isOutgoingBroadcastTryingUnknownPaths
		= family.isIncomingBroadcastTryingUnknownPaths;
	family.isOutgoingBroadcastAssumingReliableDelivery
		= family.isIncomingBroadcastAssumingReliableDelivery;
	family.isOutgoingBroadcastDirected
		= family.isIncomingBroadcastDirected;
	localSite.hasSeenOutgoingBroadcast = true;
	Tr.exit (tc, "event_ContinueBroadcast");
    }

    final void event_BroadcastMessage
	(TrBuffUnpack u,
	 Site source) 
    {
	Tr.entry (tc, "event_BroadcastMessage", this);

	// A broadcast is relayed only once; after the first relay the top-level site's incoming flag
	// stays clear until another broadcast arrives.
	if (!localSite.topLevelSite.hasSeenIncomingBroadcast) {
	    event_ContinueBroadcast();
	    event_SendBroadcast();
	}
	Tr.exit (tc, "event_BroadcastMessage");
    }
}
