/*
 * Declares the events of a transaction record as package-private abstract methods, grouped by the
 * layer that implements them: packing, waiting and state, prepare, property, message, heuristic,
 * finish, coordination, commit, callback and activation. It adds no fields to TrecData, so a
 * record's state lives there and these methods only act on it. Code higher in the record's class
 * chain calls the events while classes lower down supply the bodies; the packing group, for one,
 * is implemented by TrecPack.
 */
package com.ibm.ejs.jts.tran;

/**
 * The events that the upper classes of a transaction record call, and
 * that lower classes implement.
 */
abstract class TrecAbstract extends TrecData
{
  // TrecPack
  abstract void packFullGlobalIdentifier(TrBuff buff, Trec relativeTo, boolean noChanges);
  /**
   * As implemented in TrecPack, this has a side effect: the first call creates the global
   * identifier and enters the record in the service's global identifier table.
   */
  abstract void packIndividualGlobalIdentifier(TrBuff buff);
  /**
   * In TrecPack each call rebuilds the family's chain of packed sites from firstSitePacked, so a
   * later pack replaces the chain an earlier one left.
   */
  abstract void packStandardItems(TrBuff buff, Site destination);
  /**
   * The state bitmap written here uses the same bit values that TrecData.setStateBits reads back,
   * so a change to one must be made in the other.
   */
  abstract void pack(TrBuff buff, boolean full);

  // EventWait, EventState
  abstract void event_WaitForFamilyLoggingEvent();
  abstract void event_WaitUntilPrepared(Trec pred, boolean allowInterrupt);
  abstract void event_RecordLocalStateChange(int newState);
  abstract void event_BecomeUnprepared();
  abstract void event_ProcessSiteList();

  // EventPrepare
  abstract boolean event_PrepareIsValid(boolean duringPrepareCallbacks);
  abstract void event_AddEligibleController(Site site);
  abstract void event_LocalPrepareWork();
  abstract void event_LogPrepareRecord(boolean naturallyLogged);
  abstract void AskForOutcome(boolean respondToController);
  abstract boolean event_AttemptLastCallOptimization(Site callee);

  // EventProperty
  abstract void event_FamilyPropertyPack(TrBuff buffer);

  // EventMessage
  abstract void addLocalAddress(Address localAddress, TrComm usualCommServiceId);
  abstract void event_MessageArrival(Site source, TrComm commServiceId, Address myAddress, Address sourceAddress);
  abstract void event_ProtocolError();
  abstract void event_BeginBroadcast();
  abstract void event_SetBroadcastParameters(boolean broadcastTryUnknownPaths, boolean broadcastOptimistic);
  abstract void event_SendBroadcast();
  abstract void event_ContinueBroadcast();

  // EventHeuristic
  abstract void event_ReportHeuristicDamage();
  abstract void event_PackHeuristicDamage(TrBuff msg);
  abstract void event_NoteHeuristicDamage();
  abstract void event_ResolveHeuristicOutcome();
  abstract int event_ForceHeuristicOutcome(boolean commit);

  // EventFinish
  abstract void event_SetTranAbort(int code);
  abstract void event_AbortEntireFamily(int code);
  abstract void event_Abort(boolean abandon);
  abstract void event_Kill(boolean abandon);
  abstract void event_RestartDeferredUndo();
  abstract void event_DelayedAbandonFamily();
  abstract void event_HandleFailedParticipant(Site site, int code);
  abstract void event_ProcessDangerousTransactionAcknowledgement();
  abstract void event_TryToFinish();

  // EventCwrt, EventCoord, EventControl
  abstract void event_Ended();
  abstract void event_RequestNestedOutcomeTimeout();
  abstract int event_ProposeCoordinator(Application proposer, boolean permanent, boolean sync);
  abstract void event_EstablishCoordinator(Application coordinator);
  abstract Site event_ChooseCoordinator();
  abstract boolean pleaseCoordinate();

  // EventCommit
  abstract void event_DeliverLocalCommit();
  abstract void event_DeliverRemoteCommit();
  abstract boolean event_DuringResolutionWork();
  abstract void event_AfterResolutionWork();

  // EventCallback
  abstract void executeCallbackTree(int callbackType, Trec t_);
  abstract void executeCallbackTree(int callbackType);
  abstract void executeCallback(int callbackType, Trec t_);
  abstract void executeCallback(int callbackType);

  // EventActive
  abstract void event_LocalActivationWork();
  abstract void event_FamilyActivate();
  abstract void event_Activate();
  abstract void event_Deactivate();
}
