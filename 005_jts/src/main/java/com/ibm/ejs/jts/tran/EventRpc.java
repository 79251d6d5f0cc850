package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

abstract class EventRpc
	extends EventState
	implements TranTrace
{
	private static final TraceComponent tc = Tr.register(EventRpc.class);

	EventRpc(Tran transervice, Trec activity)
	{
		super(transervice, activity);
	}

	/**
	 * Initiate an outgoing RPC.
	 * 
	 * @param comm
	 *            transport specific communication vector
	 * @param dest
	 *            neighbor where call is headed (or null)
	 * @param destinationAddress
	 *            address within that neighbor
	 * @param sourceAddress
	 *            an address representing this application (or null)
	 * @return tran specific information to be sent with the RPC
	 */
	final byte[] event_BeginRPC(TrComm comm, Application dest, Address destinationAddress, Address sourceAddress)
	{
		Tr.entry(tc, "event_BeginRPC", this);
		// No activity and not aborted: returns null, so no transaction data goes with the call and
		// no counter is touched.
		if (activityCount == 0 && !isAborted())
		{
			Tr.exit(tc, "inactive/aborted");
			return null;
		}

		Site dp = null;
		if (dest != null)
		{
			dp = siteList.insert(dest);
			dp.addAddress(comm, destinationAddress, true);
		}
		if (isLocalOnly)
		{
			// clear the local-only flag from the outermost local-only
			// ancestor down to this transaction
			TrecData child;
			do
			{
				TrecData pa;
				// Climbs to the highest child whose parent is not local-only. Each pass of the
				// outer loop clears one level, topmost first, until this transaction is cleared.
				// Some ancestor must be non-local-only before the parent chain runs out.
				for (child = this; (pa = child.parent).isLocalOnly; child = pa)
				{
				}
				// The parent's current creation group is marked used before the child joins it as
				// its creation group in the parent.
				if (pa.childCreationGroupUsed() < pa.childCreationGroupCurrent())
				{
					pa.setChildCreationGroupUsed(pa.childCreationGroupCurrent());
				}
				child.setChildCreationGroupCurrent(1);
				child.setCreationGroupInParent(pa.childCreationGroupCurrent());
				child.isLocalOnly = false;
				// A fresh family stamp makes the newly non-local transaction count as changed
				// data.
				child.localSite.updateStamp = family.updateStamp();
			}
			while (child != this);
		}

		if (dp != null)
		{
			addLocalAddress(sourceAddress, comm);
		}

		// The last-call flag is single-use and is cleared whatever happens next. It is legal only
		// at top level with no children; otherwise the whole family is aborted with 1138.
		if (family.lastCallPending)
		{
			Tr.event(tc, "last call optimization pending", this);
			family.lastCallPending = false;
			if (parent() != null ||
					outstandingChildren != 0)
			{
				event_AbortEntireFamily(1138);
				Tr.exit(tc, "illegal last call");
				return null;
			}
			if (!event_AttemptLastCallOptimization(dp))
			{
				Tr.exit(tc, "failed last call");
				return null;
			}
		}

		// Counters rise only after every early return, so a refused call leaves them unchanged.
		// event_EndRPC and event_RPCCanceled undo them.
		outstandingRPCs ++;
		if (dp != null)
		{
			dp.outgoingRPCs++;
		}
		else
		{
			// A null destination is counted as blind until event_IdentifyRPC assigns it a site.
			outgoingBlindRPCs++;
		}
		family.familyOutstandingRPCs++;

		// Check to see if the outbound data is known to the
		// destination so we can do a minimal outbound message.

		byte[] ret = null;
		// The full message is needed when the target is unknown, has not acknowledged the current
		// stamp, has crashed, or has data queued, or when the optimization is off.
		if (dp == null ||
				dp.localDataAcknowledged != family.currentStamp() ||
				dp.topLevelSite.hasCrashed() ||
				service.trmsg.isDataQueued(dp) ||
				service.trmsgOptions.disableIncrementalDataOptimization)
		{
			ret = sendNow(dp, 1);
		}
		else
		{
			// The minimal message is cached per site and reused while the family stamp is
			// unchanged. A stale copy is dropped and rebuilt.
			if (dp.minimalPiggybackMessage != null)
			{
				if (dp.remoteDataInMinimalPiggyback == family.currentStamp())
				{
					Tr.exit(tc, "minimal case");
					return dp.minimalPiggybackMessage;
				}
				else
				{
					dp.minimalPiggybackMessage = null;
				}
			}
			TrBuff buff = new TrBuff();
			buff.sourceApplication = ourApplId();
			buff.destinationApplication = dest;
			buff.acknowledgementStamp = dp.localDataAcknowledged;
			buff.packItem(1);
			packFullGlobalIdentifier(buff, null, false);
			buff.packItem(79);
			packStandardItems(buff, dp);
			buff.packItem(5);
			ret = buff.contents();
			// The cache and its stamp are set together, so the cached bytes always match
			// remoteDataInMinimalPiggyback.
			dp.minimalPiggybackMessage = ret;
			dp.remoteDataInMinimalPiggyback = family.currentStamp();
		}
		Tr.exit(tc, "event_BeginRPC");
		return ret;
	}

	/**
	 * Identifies the destination of an outgoing RPC that was begun without one.
	 * 
	 * @param comm
	 *            transport specific communication vector
	 * @param dest
	 *            neighbor where call is headed
	 * @param destinationAddress
	 *            address within that neighbor
	 * @param sourceAddress
	 *            an address representing this application (or null)
	 * @return 0 on success, 100 if inactive
	 */
	final int event_IdentifyRPC(TrComm comm, Application dest, Address destinationAddress, Address sourceAddress)
	{
		Tr.entry(tc, "event_IdentifyRPC", this);
		if (activityCount == 0 && !isAborted())
		{
			Tr.exit(tc, "inactive/aborted");
			return 100;
		}
		Site dp = siteList.insert(dest);
		dp.addAddress(comm, destinationAddress, true);
		addLocalAddress(sourceAddress, comm);

		// The call was already counted in outstandingRPCs and familyOutstandingRPCs by
		// event_BeginRPC. Only the blind count moves to the site.
		dp.outgoingRPCs++;
		outgoingBlindRPCs--;		// we already counted it as blind
		Tr.exit(tc, "event_IdentifyRPC");
		return 0;
	}

	/**
	 * Called by the RPC layer when a response has been transmitted to indicate
	 * that the RPC has finished.
	 * 
	 * @param sender
	 *            neighbor to whom we have sent the reply
	 */
	final int event_EndRPC(Site sender, TrComm comm)
	{
		Tr.entry(tc, "event_EndRPC", this);
		if (isAborted())
		{
			Tr.exit(tc, "aborted");
			return 160;
		}

		// Both checks come before any decrement, so no counter drops below zero.
		if (sender == null || sender.outgoingRPCs == 0)
		{
			Tr.exit(tc, "sender site invalid");
			return 100;
		}
		if (outstandingRPCs == 0)
		{
			Tr.exit(tc, "no outstanding RPCs");
			return 100;
		}
		sender.outgoingRPCs--;
		family.familyOutstandingRPCs--;
		outstandingRPCs--;
		// When the last outstanding RPC returns, with no children and the current group used, a
		// new child creation group starts.
		if (outstandingRPCs == 0 &&
				isEligibleToEnd &&
				outstandingChildren == 0 &&
				childCreationGroupUsed() >= childCreationGroupCurrent())
		{
			incrementChildCreationGroupCurrent();
		}

		// A reply to the last call marks it completed.
		if (family.lastCallInProgress)
		{
			family.lastCallInProgress = false;
			family.lastCallCompleted = true;
		}
		Tr.exit(tc, "event_EndRPC");
		return 0;
	}

	/**
	 * called by the RPC layer when a call we sent could not be delivered
	 * 
	 * @param dest
	 *            neighbor to whom the message was undeliverable (or null)
	 */
	final int event_RPCCanceled(Application dest)
	{
		Tr.entry(tc, "event_RPCCanceled", this);

		if (isAborted())
		{
			Tr.exit(tc, "aborted");
			return 160;
		}
		if (outstandingRPCs == 0)
		{
			Tr.exit(tc, "nothing out");
			return 100;
		}
		if (activityCount == 0 && !isAborted())
		{
			Tr.exit(tc, "inactive");
			return 100;
		}
		if (dest == null)
		{
			if (outgoingBlindRPCs == 0)
			{
				Tr.exit(tc, "no blinds out");
				return 100;
			}
			outgoingBlindRPCs--;
		}
		else
		{
			// insert, not lookup: an unknown destination gets an entry with zero outgoing RPCs and
			// returns 100.
			SiteData dp = siteList.insert(dest);
			if (dp.outgoingRPCs == 0)
			{
				Tr.exit(tc, "none out");
				return 100;
			}
			dp.outgoingRPCs--;
		}
		family.familyOutstandingRPCs--;
		outstandingRPCs--;
		if (outstandingRPCs == 0 && isEligibleToEnd && outstandingChildren == 0 && childCreationGroupUsed() >= childCreationGroupCurrent())
		{
			incrementChildCreationGroupCurrent();
		}
		// Losing the last call aborts the transaction with 1138.
		if (family.lastCallInProgress)
		{
			event_SetTranAbort(1138);
			event_Abort(true);
		}
		Tr.exit(tc, "event_RPCCanceled");
		return 0;
	}

	/**
	 * Called when an RPC returns with an empty reply. Processes any incomplete
	 * message first, then ends the RPC.
	 * 
	 * @param comm
	 *            transport vector
	 * @param dest
	 *            neighbor that replied
	 * @param destinationAddress
	 *            address within that neighbor
	 * @param sourceAddress
	 *            an address representing this application
	 */
	final int event_EmptyRPCReply(TrComm comm, Application dest, Address destinationAddress, Address sourceAddress)
	{
		Tr.entry(tc, "event_EmptyRPCReply", this);

		Site dp = siteList.insert(dest);

		// Data from an incomplete message is applied before the RPC is ended.
		if (family.hasIncompleteMessageBeenReceived)
		{
			event_MessageArrival(dp, comm, sourceAddress, destinationAddress);
		}

		Tr.exit(tc, "event_EmptyRPCReply");
		return event_EndRPC(dp, comm);
	}

	/**
	 * Called when an incoming RPC leaves this site with its reply. Deactivates
	 * the transaction and, where possible, runs the local prepare work.
	 * 
	 * @param comm
	 *            transport specific communication vector
	 * @param dest
	 *            neighbor the reply is headed to
	 * @param destinationAddress
	 *            address within that neighbor
	 * @param sourceAddress
	 *            an address representing this application (or null)
	 * @return tran specific information to be sent with the reply, an empty
	 *         array for a degenerate reply, or null
	 */
	final byte[] event_RPCLeaves(TrComm comm, Application dest, Address destinationAddress, Address sourceAddress)
	{
		Tr.entry(tc, "event_RPCLeaves", this);

		Site dp = siteList.lookup(dest);
		if (dp == null)
		{
			Tr.exit(tc, "no destination");
			return null;
		}
		if (activityCount == 0 || isAborted())
		{
			Tr.exit(tc, "inactive/aborted");
			return null;
		}
		// The final activation may not leave while children or RPCs are outstanding, because
		// deactivating would end the transaction.
		if (activityCount <= 1)
		{
			if (outstandingChildren != 0)
			{
				Tr.exit(tc, "children");
				return null;
			}
			if (outstandingRPCs != 0)
			{
				Tr.exit(tc, "requests");
				return null;
			}
		}
		locallyActiveRPCs--;
		// Balances the increment in event_RPCArrives under the same flag.
		if (comm.locallyAlwaysSendsReply) dp.repliesPromised--;
		event_Deactivate();

		// A top-level transaction whose caller's site is in state 8 may be the last to prepare. It
		// then becomes coordinator and commit initiator.
		if (parent() == null &&
				dp.state() == 8 &&
				service.eventOptions.acceptLastCallOptimization)
		{
			Tr.event(tc, "caller is already prepared", this);

			event_ProcessSiteList();
			if (family.isLastToPrepare)
			{
				Tr.event(tc, "we are last to prepare; try to commit", this);
				event_EstablishCoordinator(ourApplId());
				family.setIsCommitInitiator();
				family.prePreparePending = true;
			}
		}
		if (family.prepareRequestTransaction != null || family.prePreparePending)
		{
			if (event_PrepareIsValid(true))
			{
				// Read before the flag is cleared, because the local prepare work runs with it
				// reset.
				boolean commitAfterPrepare = family.prePreparePending;
				family.prePreparePending = false;
				family.prepareResponseRequired = false;
				family.prepareRequestTransaction = this;
				event_LocalPrepareWork();
				if (commitAfterPrepare)
				{
					topAncestor().event_WaitUntilPrepared(this, true);
				}
			}
		}

		if (isAborted())
		{
			Tr.exit(tc, "aborted");
			return null;
		}

		byte[] ret;
		// An empty array means a degenerate reply, unlike null, which means nothing is sent. It is
		// used only when the caller already holds the current stamp and the address matches
		// replies.
		if (dp.localDataAcknowledged == family.currentStamp() && comm.locallyPromisedToMatchReplies && dp.addAddress(comm, destinationAddress, true).addressMatchesReplies())
		{
			ret = new byte[0];
			Tr.exit(tc, "replying with degenerate message");
			return ret;
		}
		ret = sendNow(dp, 2);
		Tr.exit(tc, "event_RPCLeaves");
		return ret;
	}

	/**
	 * Note the arrival of an RPC request and decide whether to abort.
	 * 
	 * @param dest
	 *            neighbor who sent the inbound request
	 * @param comm
	 *            transport specific information vector
	 * @return 160 to not accept the new RPC; 0 to accept it
	 */
	final int event_RPCArrives(Site dest, TrComm comm)
	{
		Tr.entry(tc, "event_RPCArrives", this);

		com.ibm.ejs.util.Util.Assert(dest != null);

		// wait until the family is no longer logging
		while (family.isLoggingPrepare || family.isLoggingCommit)
		{
			event_WaitForFamilyLoggingEvent();
		}

		TrecAbstract ancestor = null;
		// scan up the ancestor chain to see if we are dead
		for (Trec activation = this; activation != null; activation = activation.parent())
		{
			if (activation.isKilled())
			{
				// mark everything below the killed ancestor as killed and undone
				for (TrecData ba = this; ba != activation; ba = ba.parent())
				{
					ba.setIsKilled();
					ba.setIsUndone();
				}
				Tr.exit(tc, "aborted");
				return 160;
			}
			if (activation.isAborted())
			{
				ancestor = activation;
			}
		}
		if (family.isLocallyPrepared)
		{
			event_BecomeUnprepared();
		}
		if (family.lastCallInProgress)
		{
			event_SetTranAbort(1138);
			event_Abort(true);
			Tr.exit(tc, "illegal last call");
			return 160;
		}
		if (ancestor != null)
		{
			ancestor.event_Abort(true);
			Tr.exit(tc, "ancestor aborted");
			return 160;
		}
		if (family.isDeadUponReinfection)
		{
			Tr.exit(tc, "dead upon reinfection");
			return 160;
		}
		if (family.isCompletelyDead)
		{
			Tr.exit(tc, "completely dead");
			return 160;
		}
		if (family.isLocallyResolved)
		{
			event_SetTranAbort(1035);
			event_Abort(true);
			Tr.exit(tc, "resolved");
			return 160;
		}

		if (!family.hasBeenInitialized)
		{
			family_Initialize();
			topAncestor().event_ProcessSiteList();
		}

		// Any accepted arrival interrupts a prepare under way.
		family.prepareWasInterrupted = true;

		locallyActiveRPCs++;
		event_RecordLocalStateChange(7);
		event_AddEligibleController(dest);
		event_Activate();
		if (comm.locallyAlwaysSendsReply)
			dest.repliesPromised++;

		Tr.exit(tc, "event_RPCArrives");
		return 0;
	}

	/**
	 * Considers an inbound RPC. If this transaction or any ancestor is killed
	 * or aborted, the arrival is processed by event_RPCArrives; otherwise the
	 * family is initialized if needed.
	 * 
	 * @param dest
	 *            neighbor who sent the inbound request
	 * @param comm
	 *            transport specific information vector
	 * @return 160 to not accept the new RPC; 0 to accept it
	 */
	final int event_RPCConsider(Site dest, TrComm comm)
	{
		Tr.entry(tc, "event_RPCConsider", this);

		// Only a killed or aborted chain goes through event_RPCArrives, which performs the abort.
		// Otherwise no counters change here.
		for (TrecData ba = this; ba != null; ba = ba.parent())
			if (ba.isKilled() || ba.isAborted())
			{
				int val = event_RPCArrives(dest, comm);
				Tr.exit(tc, "killed");
				return val;
			}

		if (!family.hasBeenInitialized)
		{
			family_Initialize();
			topAncestor().event_ProcessSiteList();
		}

		Tr.exit(tc, "event_RPCConsider");
		return 0;
	}

	/**
	 * Accepts an inbound RPC by passing it to event_RPCArrives.
	 * 
	 * @param comm
	 *            transport specific information vector
	 * @param to
	 *            neighbor who sent the inbound request
	 * @return 160 to not accept the new RPC; 0 to accept it
	 */
	final int event_RPCAccept(TrComm comm, Application to)
	{
		Tr.event(tc, "event_RPCAccept", this);
		return event_RPCArrives(siteList.lookup(to), comm);
	}

	/**
	 * Rejects an inbound RPC; abandons the family when no non-abandoned
	 * transactions remain.
	 * 
	 * @return 0
	 */
	final int event_RPCReject(TrComm comm, Application from)
	{
		Tr.entry(tc, "event_RPCReject", this);

		if (family.nonAbandonedTransactionCount == 0)
		{
			event_DelayedAbandonFamily();
		}
		Tr.exit(tc, "event_RPCReject");
		return 0;
	}

	/**
	 * Marks a prepare as pending for the family.
	 * 
	 * @return 0 if the prepare can happen, else 100 if the family is inactive
	 */
	final int event_PrePrepare()
	{
		Tr.event(tc, "event_PrePrepare", this);
		if (family.activeTransactions == 0)
		{
			Tr.event(tc, "event_PrePrepare: inactive", this);
			return 100;
		}
		family.prePreparePending = true;
		Tr.event(tc, "event_PrePrepare", this);
		return 0;
	}

	/**
	 * Enables or cancels the last call optimization for the next outgoing RPC.
	 * 
	 * @param pending
	 *            true=>enable, false=>cancel
	 * @return 0 on success, else 100 if not allowed
	 */
	final int event_LastCall(boolean pending)
	{
		Tr.entry(tc, "event_LastCall", this);
		// Cancelling succeeds only while a last call is pending.
		if (!pending)
		{
			if (family.lastCallPending)
			{
				// CANCEL
				Tr.exit(tc, "disabling");
				family.lastCallPending = false;
				return 0;
			}
			else
			{
				// INVALID
				Tr.exit(tc, "not enabled");
				return 100;
			}
		}
		// A last call can be enabled only when no RPC is outstanding anywhere in the family and
		// this transaction has no children.
		if (!isEligibleToEnd)
		{
			Tr.exit(tc, "not allowed to end");
			return 100;
		}
		if (family.familyOutstandingRPCs != 0)
		{
			Tr.exit(tc, "call outstanding");
			return 100;
		}
		if (outstandingChildren != 0)
		{
			Tr.exit(tc, "children outstanding");
			return 100;
		}
		family.lastCallPending = true;
		Tr.exit(tc, "event_LastCall");
		return 0;
	}
}
