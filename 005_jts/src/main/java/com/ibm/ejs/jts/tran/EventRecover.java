/*
 * Recovers a transaction family: it writes log records for prepare changes, heuristic outcomes and
 * unchanged state, reads them back during replay, and restarts recovered transactions. The three
 * pack entry points share PackFamilyHistory. After it, each writes either the prepare-change data
 * or a plain state item. During replay, the replay and reserve events initialize the family lazily
 * and set its flags. event_RecoverTransaction then counts each Trec into the family statistics.
 * event_RestartTransaction runs its body once per family, guarded by hasBeenRecovered, and
 * finishes in FinishRestart on the top ancestor, which picks the path from the local site state.
 */
package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * Provides support for recovering a transaction.
 */
abstract class EventRecover extends EventRequire implements TranTrace
{
  private static final TraceComponent tc =
    Tr.register(EventRecover.class);

  EventRecover(Tran service,Trec parent)
  {
    super(service,parent);
  }

  /**
   * Writes nothing unless the family has at least one complete-outcome requirement. Otherwise it
   * walks this Trec's relatives and packs one block for each direct participant, other than this
   * Trec, that has during- or after-resolution callbacks.
   */
  private void PackFamilyHistory(TrBuff buff)
  {
    Tr.entry(tc,"PackFamilyHistory",this);

    if(family.completeOutcomeRequirements != 0)
    {
      // The loop variable shadows the inherited family field, so inside the loop "family" is the
      // relative being visited, not the shared family object.
      for(Trec family = this;family != null;family = family.nextRelative(this))
      {
        if(family == this || !family.localSite.isDirectParticipant())
          continue;

	if((family.afterResolutionCallbacks() != null)
	  || (family.duringResolutionCallbacks() != null)
	  )
        {
          // Each block holds the global identifier, the property list, the state and the member
          // info, in that order, and must be unpacked in the same order.
          buff.packItem(3);
          family.packFullGlobalIdentifier(buff,this,false);
          family.propertyList.pack(buff);
          family.pack(buff,false);
          family.localSite.packMemberInfo(buff);
        }
      }
    }

    Tr.exit(tc,"PackFamilyHistory");
  }

  /**
   * Writes the top-level state ticker, then a three-bit flag word, which event_PrepareLogRecord
   * reads back in the same order.
   */
  private void PackOnlyPrepareChange(TrBuff buff)
  {
    Tr.entry(tc,"PackOnlyPrepareChange",this);

    buff.packItem(13);
    buff.packInt(localSite.topLevelSite.stateTicker());
    // Bit 0 is commit initiator, bit 1 is commitDesired and bit 2 marks a migration target. For
    // example, an initiator that wants commit and has no migration target packs 1 + 2 + 0 = 3.
    buff.packInt((((family.isCommitInitiator()    ? 1 : 0) << 0) +
                 ((family.commitDesired          ? 1 : 0) << 1) +
                 ((family.migrationTarget != null ? 1 : 0) << 2)));

    Tr.exit(tc,"PackOnlyPrepareChange");
  }

  /**
   * When the family is locally prepared, the prepare-change data is repeated, so records written
   * after preparing still carry the ticker and flags.
   */
  private void PackCurrentState(TrBuff buff)
  {
    Tr.entry(tc,"PackCurrentState",this);

    if(family.isLocallyPrepared)
      PackOnlyPrepareChange(buff);
    else
      buff.packItem(14);

    Tr.exit(tc,"PackCurrentState");
  }

  ////////////////////////////////////////////////////
  // begin of interface Events to Trec Family methods
  ////////////////////////////////////////////////////

  final void event_PackPrepareChange(TrBuff buff)
  {
    Tr.entry(tc,"event_PackPrepareChange",this);

    PackFamilyHistory(buff);
    PackOnlyPrepareChange(buff);

    Tr.exit(tc,"event_PackPrepareChange");
  }

  final void event_PackExternalHeuristic(TrBuff buff)
  {
    Tr.entry(tc,"event_PackExternalHeuristic",this);

    final boolean noChanges = false;
    final Trec familyBeingLogged = family.heuristicBeingLogged;

    PackFamilyHistory(buff);

    // The Trec whose heuristic is being logged gets its own block unless it is this Trec. The
    // block holds only the identifier and member info, with no properties or state.
    if(familyBeingLogged != null && familyBeingLogged != this)
    {
      buff.packItem(3);
      familyBeingLogged.packFullGlobalIdentifier(buff,this,noChanges);
      familyBeingLogged.localSite.packMemberInfo(buff);
    }

    PackCurrentState(buff);

    Tr.exit(tc,"event_PackExternalHeuristic");
  }

  final void event_PackNoChange(TrBuff buff)
  {
    Tr.entry(tc,"event_PackNoChange",this);

    PackFamilyHistory(buff);
    PackCurrentState(buff);

    Tr.exit(tc,"event_PackNoChange");
  }

  final void event_PrepareLogRecord(TrBuffUnpack buff,Site senderSite,RecoveryInterface recovery)
    throws UnpackFailure
  {
    Tr.entry(tc,"event_PrepareLogRecord",this);

    // The ticker and bitmap are read in the order PackOnlyPrepareChange wrote them.
    final int preparedStateTicker = buff.unpackInt();

    final int bitmap = buff.unpackInt();
    if(((bitmap >> 0) & 0x01) != 0)
      family.setIsCommitInitiator();

    // commitDesired needs both bit 0 and bit 1: bitmap 3 sets it, but bitmap 2 does not.
    if((bitmap & 0x03) == 0x03)
      family.commitDesired = true;
    // The target is cleared before the ticker check, so a stale record always leaves it null.
    family.migrationTarget = null;

    // Only a record whose ticker matches the current top-level ticker makes the family prepared.
    // With a record ticker of 5 and a current ticker of 6, only the initiator and commitDesired
    // flags are applied, and no recovery interface is registered.
    if(localSite.topLevelSite.stateTicker() == preparedStateTicker)
    {
      if(((bitmap >> 2) & 0x01) != 0)
        family.migrationTarget = topAncestor().localSite.controllerSite().applId;

      event_BecomePrepared();
      topAncestor().event_ProcessSiteList();
      family.registerRecoveryInterface(recovery,true);
    }

    Tr.exit(tc,"event_PrepareLogRecord");
  }

  final void event_StateLogRecord(TrBuffUnpack untyped,Site sendingSite,RecoveryInterface recovery)
  {
    Tr.entry(tc,"event_StateLogRecord",this);

    if(EventSiteState.IS_STATE_PREPARED(topAncestor().localSite.state()) && !family.isLocallyPrepared)
    {
      // As a fail-safe, a prepared state found in an ordinary log
      // record makes us become prepared internally.

      com.ibm.ejs.util.Util.Warning("Prepared state discovered in ordinary log record.");
      event_BecomePrepared();
    }

    // Unlike the prepare record, this registers the interface with false.
    family.registerRecoveryInterface(recovery,false);

    Tr.exit(tc,"event_StateLogRecord");
  }

  /**
   * Always throws after deleting the family, so the caller's unpack of this record ends in
   * UnpackFailure.
   */
  final void event_DiscardTransaction(TrBuff untyped,Site sendingSite) throws UnpackFailure
  {
    Tr.event(tc,"event_DiscardTransaction",this);

    family.delete();

    throw new UnpackFailure("discarding");
  }

  final void event_ReplayFinishedIndication()
  {
    Tr.entry(tc,"event_ReplayFinishedIndication",this);

    // Whichever replay event arrives first initializes the family; later events skip this step.
    if(!family.hasBeenInitialized)
      family_Initialize();

    family.isFinished = true;
    family.hasBeenReplayed = true;

    Tr.exit(tc,"event_ReplayFinishedIndication");
  }

  final void event_ReplayAbortIndication()
  {
    Tr.entry(tc,"event_ReplayAbortIndication",this);

    if(!family.hasBeenInitialized)
      family_Initialize();

    // An abort marks only this Trec as locally killed, not the whole family.
    isLocallyKilled = true;
    family.hasBeenReplayed = true;

    Tr.exit(tc,"event_ReplayAbortIndication");
  }

  final void event_ReplayCommitIndication()
  {
    Tr.entry(tc,"event_ReplayCommitIndication",this);

    if(!family.hasBeenInitialized)
      family_Initialize();

    family.isLocallyResolved = true;
    family.hasBeenReplayed = true;

    Tr.exit(tc,"event_ReplayCommitIndication");
  }

  final void event_ReplayStateRecord()
  {
    Tr.entry(tc,"event_ReplayStateRecord",this);

    if(!family.hasBeenInitialized)
      family_Initialize();

    family.hasBeenReplayed = true;

    Tr.exit(tc,"event_ReplayStateRecord");
  }

  /**
   * This sets no hasBeenReplayed flag, so a family that was only reserved is treated as finished
   * at restart.
   */
  final void event_ReserveTransaction()
  {
    Tr.entry(tc,"event_ReserveTransaction",this);

    if(!family.hasBeenInitialized)
      family_Initialize();

    Tr.exit(tc,"event_ReserveTransaction");
  }

  /*
  * This method processes each Trec after it has been recovered and
  * the state replayed, counting it in the family's statistics.
  */
  final void event_RecoverTransaction()
  {
    Tr.entry(tc,"event_RecoverTransaction",this);

    final SiteData siteData = localSite;

    // Each counter counts the directly participating Trecs that did not reach that outcome; other
    // Trecs are not counted.
    if(siteData.isDirectParticipant())
    {
      if(!isUndone())
        family.nonUndoneTransactionCount++;
      if(!isLocallyKilled)
        family.nonAbandonedTransactionCount++;
      if(!isKilled())
        family.nonKilledTransactionCount++;
      if(!isAborted())
        family.nonAbortedTransactionCount++;
    }

    //
    // Indicate if a heuristic outcome has or is about to be logged.

    if(siteData.hasForcedHeuristicCommit() || siteData.hasForcedHeuristicAbort())
      isForcedOutcomeLogged = true;

    Tr.exit(tc,"event_RecoverTransaction");
  }

  /*
  * This method is called when the entire transaction tree has been
  * recovered and needs to be resolved.
  */
  final void event_RestartTransaction()
  {
    Tr.entry(tc,"event_RestartTransaction",this);

    TrecData subtree = this;

    // The first Trec of the family to restart does the work, and later calls return at once.
    if(family.hasBeenRecovered)
    {
      Tr.exit(tc,"already recovered");
      return;
    }

    family.hasBeenRecovered = true;           // Indicate that this Trec has been recovered.
    family.prepareUpcallsRequired = true;     // Prepare and commit upcalls must be delivered.
    family.commitUpcallsRequired = true;
    family.finishUpcallsRequired = true;      // Same for finish upcalls.

    localSite.setHasCrashed();

    topAncestor().event_ProcessSiteList();

    if(!family.hasBeenReplayed)
    {
      Tr.event(tc,"not replayed; must have been reserved",this);
      family.isFinished = true;
    }

    // A finished family only needs resolution work delivered, at the top ancestor.
    if(family.isFinished)
    {
      Tr.event(tc,"already finished",this);
      topAncestor().event_DuringResolutionWork();
      topAncestor().event_AfterResolutionWork();
      Tr.exit(tc,"already finished");
      return;
    }

    // If any ancestor is also locally killed, this returns without FinishRestart. Otherwise the
    // flag is cleared and the nonAbandoned count that event_RecoverTransaction withheld is
    // restored before aborting and killing from the top ancestor.
    if(subtree.isLocallyKilled && !subtree.isUndone())
    {
      for(TrecData ancestor = subtree.parent();ancestor != null;ancestor = ancestor.parent())
      {
        if(ancestor.isLocallyKilled)
        {
          Tr.exit(tc,"killed");
          return;
        }
      }

      subtree.isLocallyKilled = false;
      if (subtree.localSite.isDirectParticipant())
        family.nonAbandonedTransactionCount++;
      topAncestor().event_Abort(false);
      topAncestor().event_Kill(false);
    }

    ((EventRecover)topAncestor()).FinishRestart();

    Tr.exit(tc,"event_RestartTransaction");
  }

  /**
   * Must run on the top ancestor, as the assert checks. Forced heuristic outcomes are applied
   * first, then the local site state selects the abort, uninvolved, committing, ask-controller or
   * deferred path.
   */
  private void FinishRestart()
  {
    Tr.entry(tc,"FinishRestart",this);

    com.ibm.ejs.util.Util.Assert((parent()==null));

    if(localSite.hasForcedHeuristicCommit())
      event_ForceHeuristicOutcome(true);
    else if(localSite.hasForcedHeuristicAbort())
      event_ForceHeuristicOutcome(false);

    if(localSite.state() == 7)
    {
      //
      // The transaction had not finished preparing. Thus,
      // we will abort the transaction.

      Tr.event(tc,"active -- prepare not completed",this);
      event_BecomeUnprepared();
      event_AbortEntireFamily(1034);
      Tr.exit(tc,"active");
      return;
    }

    if(EventSiteState.IS_STATE_UNINVOLVED(localSite.state()))
    {

      //
      // The uninvolved transaction only needs its local commit
      // delivered if it was locally resolved and not killed.

      if (family.isLocallyResolved && !isLocallyKilled)
      {
        family.setNoOutcomeNeeded();
        event_DeliverLocalCommit();
      }

      Tr.exit(tc,"uninvolved");
      return;
    }

    // After the earlier returns, only states 8 and 6 can remain.
    com.ibm.ejs.util.Util.Assert(localSite.state() == 8 ||
                  localSite.state() == 6);

    // Whether resolution work runs here or only the local commit is delivered depends on
    // isLocallyResolvedThisExecution. Remote commit follows only while the subtree is unfinished.
    if(localSite.state() == 8 && family.commitDesired)
    {
      // Commit from the previous execution was already underway.

      Tr.event(tc,"committing",this);

      family.isGloballyCommitted = true;
      event_RecordLocalStateChange(6);
      if(family.isLocallyResolvedThisExecution)
      {
        event_DuringResolutionWork();
        event_Ended();
        event_AfterResolutionWork();
      }
      else
      {
        event_Ended();
        event_DeliverLocalCommit();
      }
      if(!family.isSubtreeFinished)
        event_DeliverRemoteCommit();
      Tr.exit(tc,"prepared");
      return;
    }

    // With a controller site, this asks that site for the outcome. Without one, this Trec becomes
    // the beginner and the family waits with commit deferred.
    if(topAncestor().localSite.controllerSite() != null)
    {
      Tr.event(tc,"prepared",this);

      AskForOutcome(true);
      if(family.isLocallyResolvedThisExecution)
      {
        event_DuringResolutionWork();
        event_AfterResolutionWork();
      }
      else if(family.isLocallyResolved && !isLocallyKilled)
      {
        com.ibm.ejs.util.Util.Assert(family.isLocallyPrepared);
        event_DeliverLocalCommit(); // Resolved locally already, so notify the local members
      }
    }
    else
    {

      // Mark this Trec to be finished when the application requests it.

      Tr.event(tc,"application-directed prepared",this);

      isBeginner = true;
      family.commitWasDeferred = true;
      family.commitDeferred = true;
    }

    Tr.exit(tc,"FinishRestart");
  }

  ////////////////////////////////////////////////////
  // end of interface Events to Trec Family methods
  ////////////////////////////////////////////////////

}
