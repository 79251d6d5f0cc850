package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.ras.TraceElement;

import java.util.Vector;

/**
 * Heuristic damage subordinate events.
 */
abstract class EventHeuristic extends EventInfo  {
  private static final TraceComponent tc =
    Tr.register (EventHeuristic.class);

  // --- Initialization ---

  /**
   * Construct.
   *
   * @param tran owning transaction.
   * @param trec parent Trec.
   */
  EventHeuristic(Tran tran, Trec trec) {
    super(tran, trec);
  }

  // --- Damage Acknowledgement Timeout Information ---

  /**
   * Timeout to wait for acknowledgement of damage report messages.
   */
  private int damageRetransmitTimeout =
    100000000;

  // --- Note Damage ---

  /**
   * Note a site has sustained heuristic damage.
   */
  final int event_NoteDamagedSite (Site site) {
    Tr.event(tc, "event_NoteDamagedSite", this);
    // store the top-level site as damaged
    Site topLevelSite = site.topLevelSite;

    int index;

    if (super.family.damagedSites == null) {
      super.family.damagedSites = new Vector();
      // Both vectors are created together and grow in step, so a stamp always sits at the same
      // index as its damaged site.
      super.family.damagedSitesUpdateStamps = new Vector();
    }

    // check if topLevel already added: 
    if ((index = super.family.damagedSites.indexOf(topLevelSite)) >= 0) 
      return index;  // do not add again, just return existing index
    super.family.damagedSites.addElement(topLevelSite);
    index = super.family.damagedSites.size() - 1;
    super.family.damagedSitesUpdateStamps.addElement
      (new Integer(super.family.updateStamp()));

    return index;
  }

  // --- Acknowledge Damage ---

  /**
   * Whether we have received a notification from the site
   * that it knows about at least the specified failure.
   * @param site site to check.
   * @param failIndex index into the damaged site list associated with the site.
   */
  private static boolean hasAcked (Site site, int failIndex) {
    Tr.event(tc, "hasAcked");
    // False when the vector is absent, shorter than failIndex + 1, or holds null there; ack stores
    // the acknowledging event object as the non-null marker.
    return site.partialOutcomeAcknowledgements != null &&
      site.partialOutcomeAcknowledgements.size() > failIndex &&
      site.partialOutcomeAcknowledgements.elementAt(failIndex) != null;
  }

  /**
   * Acknowledge a damage notice from the site.
   *
   * @param site site that noted it knows about the specified 
   * failure.
   * @param index the index in the damagedSites site list
   * associated with the failure.
   */
  private void ack (Site site, int index) {
    Tr.event(tc, "ack", this);
    // Acknowledging is idempotent: a repeat neither refreshes the site's stamp nor overwrites the
    // stored entry.
    if (hasAcked (site, index)) return;

    site.updateStamp = super.family.updateStamp();
    super.family.damagedSitesUpdateStamps.setElementAt
      (new Integer(site.updateStamp), index);
	
    if (site.partialOutcomeAcknowledgements == null)
      site.partialOutcomeAcknowledgements = new Vector();
    // setSize pads with nulls up to the damaged-site count so setElementAt cannot go out of range;
    // hasAcked reads those null slots as not acknowledged.
    site.partialOutcomeAcknowledgements
      .setSize(super.family.damagedSites.size());
    site.partialOutcomeAcknowledgements
      .setElementAt(this, index);
  }

  // --- Report Heuristic Damage ---

  /**
   * Report damage to the top ancestor.  This event generates one or more
   * broadcasts to notify the top ancestor and collect an acknowledgement.
   *
   */
  final void event_ReportHeuristicDamage () {
    Tr.event(tc, "event_ReportHeuristicDamage", this);
    boolean doBroadcast = false;
    TrecData topAncestor = topAncestor();

    // Re-entrance guard. The flag is raised only when a report is actually made and is cleared at
    // the end.
    if (super.family.isReportingHeuristicDamage)
      // have this physical family already processing
      return;

    // look for damaged sites where the top-level site has not acknowledged damage reported
    Site topTrecSite = localSite.topLevelSite;
    event_FamilyActivate();

    for (int index=0; index < super.family.damagedSites.size(); ++index) {
      // Loop thru each piece of damage for this family.
      if (!hasAcked(topTrecSite,index)) {
        // check whether this damage has been reported to top
        super.family.isReportingHeuristicDamage = true;

        executeCallbackTree(9); // tell the user

        // Marking the top-level site as acknowledged right after reporting keeps later calls from
        // reporting this index again.
        ack(topTrecSite,index);  // we made a report, so we want to know it was received.
        doBroadcast = true;
      }

      // if our own site was damaged then....
      if (((Site) super.family.damagedSites.elementAt(index)).applId == ourApplId()) {
        //                  ....check if all reliably-transitively-reachable sites have seen damage.
        super.family.isHeuristicDamageAcknowledgementMissing = false;
        for (int nSites = 0; nSites < topAncestor.siteList.list.length; nSites++) {
          Site site = topAncestor.siteList.list[nSites];
          if (!hasAcked (site, index) && site.isReliablyTransitivelyReachable()) {
            super.family.isHeuristicDamageAcknowledgementMissing = true;
            break;
          }
        }
      }
    }

    // Broadcast only when at least one new report was made in this pass.
    if (doBroadcast) {
      // send the report out
      event_BeginBroadcast();
      event_SendBroadcast();
    }

    super.family.isReportingHeuristicDamage = false; // says we are done.
  }

  /**
   * Pack heuristic damage to a message.
   * Pack 
   * (top-level) failed site no., 
   * each sites damaged acknowledged, and return.
   *
   * @param msg to pack information to.
   */
  final void event_PackHeuristicDamage (TrBuff msg) {
    Tr.event(tc, "event_PackHeuristicDamage", this);
    // Layout per damaged site: item 20, its application id, then one int (1 acknowledged, 0 not)
    // for each site with wasPacked set. The unpacker walks the firstSitePacked chain, so both must
    // cover the same sites in the same order.
    for (int index=0; index < super.family.damagedSites.size(); ++index) {
      msg.packItem(20);
      msg.packApplId(((Site) super.family.damagedSites.elementAt(index)).applId);

      for (int nSites = 0; nSites < topAncestor().siteList.list.length; nSites++) {
        Site site = topAncestor().siteList.list[nSites];
        if (site.wasPacked) {
          msg.packInt(hasAcked(site,index) ? 1 : 0);
        }
      }
    }
  }
	
  /**
   * Unpack heuristic damage.
   *
   * @param msg message to unpack information from.
   */
  final void event_UnpackHeuristicDamage (TrBuffUnpack msg)
    throws UnpackFailure
  {
    Tr.event(tc, "event_UnpackHeuristicDamage", this);
    // Reads one damaged-site entry and expects the stream to be positioned after its item tag.
    Application failedAppl = msg.unpackApplId();
    // Damage indexes are local: the remote entry is mapped to the local damagedSites slot for that
    // top-level site, and the acknowledgements that follow are stored at that local index, not at
    // the sender's position.
    int index = event_NoteDamagedSite(topAncestor().siteList.insert(failedAppl));
    for (Site site=super.family.firstSitePacked; site != null; site=site.nextSitePacked) {
      int sw = msg.unpackInt();
      // A zero leaves any existing acknowledgement in place; acknowledgements are only ever added.
      if (sw != 0) {
        ack (site,index); // we have now received a report.
      }
    }
  }

  /**
   * Set timeout for next transmission of heuristic damage activity.
   * This routine is called to set the timeout for resending heuristic damage
   * status when this message has not been acknowledged.
   */

  private void setDamageTimeout() {
    Tr.event(tc, "setDamageTimeout", this);
    // go invoke the timer (2nd parameter is the action to be taken).
    addTimeout (damageRetransmitTimeout, new DamageAcknowledgementTimeout());
  }
  
  /**
   * The DamageAcknowledgementTimeout class is invoked to handle the expiration of the
   * retransmission timer after a damage report has been sent. 
   * This is used to implement re-transmission of damage.
   */
  class DamageAcknowledgementTimeout implements TimeoutInterface {
    public void timeout(Object trec) {
      Tr.event(tc, "DamageAcknowledgementTimeout", this);

      // nothing to do if the family could not be locked
      if (!lockFamily()) {
        return;
      }

      // The timer re-arms itself only while some reachable site still lacks an acknowledgement.
      // Sites are switched to their alternate addresses before the resend.
      if (family.isHeuristicDamageAcknowledgementMissing) {
        // force retransmission
        // switch each site to its alternate address
        for (int  nSites = 0; nSites < siteList.list.length; nSites++)
          siteList.list[nSites].alternateAddress();
        event_BeginBroadcast();
        event_SendBroadcast();
        setDamageTimeout();        // set the delay for the next expiration.
      }//if...

      unlockFamily();

    }//timeout...
  }//Class...

  // --- Note Heuristic Damage ---

  /**
   * Handle subordinate requirement to report damage.
   * Reports are sent to the top TROA for this trec.
   * That damage report is then responsible for getting
   * damage propagated through the subordinate family.
   */
  final void event_NoteHeuristicDamage () {
    Tr.event(tc, "event_NoteHeuristicDamage", this);
    // Assumed missing until event_ReportHeuristicDamage finds every reliably reachable site
    // acknowledged; only then is no timer started.
    family.isHeuristicDamageAcknowledgementMissing = true;

    event_NoteDamagedSite (localSite); // local site is failed
    // This decrements localHeuristicOutcomeCount. On the hazard path of
    // event_RecordHeuristicOutcome, the count is raised first, so the net change there is zero
    // (for example, 3 goes to 4 and back to 3).
    event_ResolveHeuristicOutcome();
    
    // All logic for damage should have been handled up to this point,
    //   just handle its propagation.

    // Report damage to top ancestor
    event_ReportHeuristicDamage();
    if (family.isHeuristicDamageAcknowledgementMissing) {
      setDamageTimeout();
    }
  }

  // --- Resolve Heuristic Outcome ---

  /**
   * Resolve this branch has heuristically logged an outcome.
   */
  final void event_ResolveHeuristicOutcome () { 
    Tr.event(tc, "event_ResolveHeuristicOutcome", this);
    ((TrecData) this).family.localHeuristicOutcomeCount--;
  }
  
  // --- Require Basic Heuristic Damage Reporting ---

  /**
   * Require basic heuristic damage reporting.
   */
  final int event_RequireBasicHeuristicDamageReporting ()
  {
    Tr.event(tc, "event_RequireBasicHeuristicDamageReporting", this);
    ((SiteData) ((SiteData) ((TrecData) this).localSite).topLevelSite).setHasRequestedHeuristicDamageReports();
    return 0;
  }

  // --- Log Forced Heuristic Outcome ---

  /**
   * Log a forced heuristic outcome.
   *
   * @param commit Force commit or rollback.
   */
  final void event_LogForcedOutcome (boolean commit) {
    // The guard avoids building the message string when event tracing is off.
    if (((TraceElement) tc).isEventEnabled()) {
      Tr.event(tc, "event_LogForcedOutcome "+commit, this);
    }
    ((TrecData) this).isLoggingInternalHeuristic = true;
    ((TrecData) this).family.finishUpcallsRequired = true;
    family.isDeadUponReinfection = true;

    if (((TrecData) this).service.trConfig.clientIsEphemeral) {
      throw new NYI("Ephemeral forced outcome");
    }

    // Log damage
    byte[] stateRecord = trlog_StateRecordPack (2);
    RecoveryInterface r = ((TrecData) this).family.defaultRecoveryService();
    // The family reference is released during the blocking log write and reacquired afterwards.
    // The record is packed beforehand, and state read after relocking may have changed.
    unlockRef();

    r.write(this, stateRecord, null);

    relockDeref();
    ((TrecData) this).isLoggingInternalHeuristic = false;
    ((TrecData) this).isForcedOutcomeLogged = true;
  }
  
  // --- Force Heuristic Outcome ---

  /**
   * Force a heuristic outcome for any prepared clients that have not
   * yet determined their outcome at this site.
   * We will go through the trecs of the family
   * and force a heuristic outcome which is stored with the associated
   * site information.
   *
   * @param commit Force commit or rollback.
   */
  final int event_ForceHeuristicOutcome (boolean commit)
  {
    Tr.event(tc, "event_ForceHeuristicOutcome", this);

    // Returns 100 when the family is not locally prepared, otherwise 0.
    if (!((TrecData) this).family.isLocallyPrepared)
      // cannot force an outcome if we don't know about it yet.
      return 100;

    // walk through old and new Trecs and update them to having forced an outcome.
    for (Trec pivot = this; pivot != null; pivot = pivot.nextRelative(this)) {
      // count (permanent) heuristic outcome here...
      if (!localSite.hasHeuristics()) {
        ++family.localHeuristicOutcomeCount;
      }

      // we arrange what heuristic we will agree to.
      if (localSite.hasForcedHeuristicAbort() ||
          localSite.hasForcedHeuristicCommit()) {

        // an outcome has already been forced

      } else {
        // Only the first forced outcome for the site is kept; later calls leave it unchanged.
        if (commit) {
          localSite.setHasForcedHeuristicCommit();
        }
        else {
          // only force an abort for a trec that is not locally killed
          if (!pivot.isLocallyKilled){
            localSite.setHasForcedHeuristicAbort();
          }  
        }
        // The stamp advances only when this pass forced a new outcome.
        pivot.updateStamp = family.updateStamp();
      }
    }

    // carry out the remaining completion actions
    if (commit) {
      topAncestor().event_DeliverLocalCommit();
    }
    else {
      event_Abort(false);
      event_Kill(false);
    }

    return 0;
  }
  
  
  // --- Record Heuristic Outcome ---
  
  /**
   * Record a heuristic outcome for the local site of this trec.
   * Damage is noted when the outcome contradicts the outcome of the
   * transaction, and newly learned heuristic state is logged.
   *
   * @param heuristicOutcome the heuristic outcome to record.
   */
  final int event_RecordHeuristicOutcome (int heuristicOutcome)
  {
    Tr.event(tc, "event_RecordHeuristicOutcome", this);
    boolean rememberHeuristic = false;
    boolean hazard = false;

    // A value of 1 records only an abort, 2 records only a commit, and any other value records
    // both.
    if (heuristicOutcome != 1) {
      if (!localSite.hasRecordedHeuristicCommit()) {
        localSite.setHasRecordedHeuristicCommit();
        updateStamp =  family.updateStamp();
        rememberHeuristic = true;
        if (isKilled()) { // look for preparing trec and transaction already aborted
          hazard = true;
        }  
      }  
    }

    if (heuristicOutcome != 2) {
      if( !localSite.hasRecordedHeuristicAbort()) {
        localSite.setHasRecordedHeuristicAbort();
        updateStamp =  family.updateStamp();
        rememberHeuristic = true;
        if (family.isGloballyCommitted) { // look for preparing trec and transaction already committed
          hazard = true;
        }  
      }
    }

    // Hazard: a commit recorded on a killed trec, or an abort recorded after a global commit.
    if (hazard) {
      // participant deviated against committed state - hazard
      family.localHeuristicOutcomeCount++; // note this site has local heuristic hazard
      event_NoteHeuristicDamage();
    }
    else {   // nothing more to do once the transaction outcome is known
      // Without a hazard, nothing is counted or logged once the transaction outcome is known.
      if (family.isGloballyCommitted || isKilled()) {
        return 0;
      }
      if (!localSite.hasHeuristics()) {
        // count (permanent) heuristic outcome here...
        ++family.localHeuristicOutcomeCount;
      }
    }//If...

    if (rememberHeuristic && !service.trConfig.clientIsEphemeral) {
      // we need to update the log to reflect new heuristic state
      Trec tlt = topAncestor(); // info goes with top-level trec
      // Each blocking branch loops back to re-check every condition after waking.
      while (true) {
        // give up the family monitor while performing IO to permit callbacks do
        // family trlog activity.
        if (family.heuristicBeingLogged != null || family.isLoggingPrepare ||
            family.isLoggingCommit) {
          // block behind write of prepare or heuristic by caller/callbacks
          tlt.event_WaitForFamilyLoggingEvent(); // only called on TLT
        }
        else if (tlt.isUndoing) {  // no heuristic state during undo
          tlt.undoBlockEvent = new EventBlockEvent(tlt);
          tlt.undoBlockEvent.block(); // block until undo is finished
        }
        else if (family.isLoggingFinished || family.isFinishedThisExecution) {
          // A finished family needs no further heuristic log record.
          return 0;     // we're done - whatever we tell caller really doesn't matter
        }  
        else {
          // we go first (if no one else was when we started)
          tlt.isLoggingExternalHeuristic = true;
          // Set before unlocking so concurrent callers block at the check above instead of writing
          // at the same time.
          family.heuristicBeingLogged = this;
          family.finishUpcallsRequired = true;
          byte[] stateRecord = tlt.trlog_StateRecordPack (2);
          RecoveryInterface r = family.defaultRecoveryService();
          unlockRef();
          r.write (topAncestor(), stateRecord, null);
          relockDeref();
          tlt.isLoggingExternalHeuristic = false;
          family.heuristicBeingLogged = null;
          // Wakes callers blocked behind this write now that heuristicBeingLogged is cleared.
          event_WakeupFamilyBlockEvent();
          topAncestor().event_TryToFinish();
          return 0;
        }//if...
      }//while...
    }//if...
    return 0;
  }//Method...
}
