package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * Transaction control events requested by the client application: begin and
 * end of top-level and nested transactions, deferred commit and the outcome
 * supplied for a deferred commit.
 */

abstract class EventControl
extends EventCoord
implements TranTrace
{
    private static final TraceComponent tc = 
        Tr.register(EventControl.class);

EventControl(Tran service, Trec family) // constructor to initialize family
{
    super(service, family);
}

/**
 * create the top-level transaction and perform related initialization
 */

final int event_BeginTopLevel()
{
    Tr.entry(tc, "event_BeginTopLevel", this);
    family_Initialize();
    isBeginner = true;
    // Cleared by the first end call, so a second end of the same transaction is refused as
    // ineligible.
    isEligibleToEnd = true;
    /* Since there are no children yet, the current child creation group is 1.
     */
    setChildCreationGroupCurrent(1);

    // The begin time is stamped only when the service option asks for it.
    if (service.eventOptions.generateBeginTimeProperty) {
        GenerateBeginTimeProperty();
    }

    family.setIsCommitInitiator();
    event_RecordLocalStateChange(7);
    event_Activate();

    Tr.exit(tc, "event_BeginTopLevel");
    // Always succeeds; the int return matches the other control events.
    return 0;
}

/**
 * Validate current state before creating a nested child
 */

final int event_BeginNestedParent()
{
    Tr.entry(tc, "event_BeginNested", this);
    // A nested child may only be begun under a parent that is active and not aborted; 100
    // otherwise.
    if (activityCount == 0 || isAborted()) {
        Tr.exit(tc, "event_BeginNested not valid");
        return 100;
    }
    // Balanced by the decrement on the parent in event_EndNested; while it is nonzero the parent's
    // end returns 130.
    outstandingChildren++;
    Tr.exit(tc, "event_BeginNested");
    return 0;
}

final void event_BeginNestedChild()
{
    isBeginner = true;
    isEligibleToEnd = true;
    // Children begun here are local-only, so ending them never advances the parent's child
    // creation group.
    isLocalOnly = true;
    event_Activate();
}

/**
 * commit the current (innermost) subordinate transaction
 *
 */

final int event_EndNested()
{
    Tr.entry(tc,"event_EndNested",this);
    TrecData parent = parent();

    // The checks run in this order: one not begun here reports 120 instead of 100, and outstanding
    // children (130) are reported before outstanding requests (131).
    if (!isEligibleToEnd) {
        Tr.exit(tc,"ineligible");
        return isBeginner ? 100 : 120;
    }

    if (outstandingChildren != 0) {
        Tr.exit(tc,"children");
        return 130;
    }

    if (outstandingRPCs != 0 || locallyActiveRPCs != 0) {
        Tr.exit(tc,"outstanding requests");
        return 131;
    }

    // Cleared before event_Ended, so a repeated end call is refused.
    isEligibleToEnd = false;
    event_Ended();

    if (isAborted()) {
        // Waits until the undo completes; a fresh block event is created on each pass and kept in
        // undoBlockEvent.
        while (!isUndone())
            (undoBlockEvent = new EventBlockEvent(this)).block();
    } else {
        parent().merge(this);

        // When the last child ends, the parent has no outstanding requests and may still end, a
        // new child creation group opens; IsRelativelyCommitted treats commit points from older
        // groups as ended.
        if (--parent.outstandingChildren == 0
            && parent.outstandingRPCs == 0
            && parent.isEligibleToEnd
            && !(isLocalOnly)) {
            parent.incrementChildCreationGroupCurrent();
        }

        this.event_Deactivate();
    }

    Tr.exit(tc,"event_EndNested");
    return 0;
}

/**
 * Deliver a request for coordination to the Application (TPM).
 */

final boolean pleaseCoordinate()
{
    Tr.event(tc,"pleaseCoordinate",this);
    // The transaction is active only while the callback runs, and the answer is read back from the
    // local site, not from the callback's result.
    if (pleaseCoordinateCallbacks() != null) {
        event_Activate();

        /*
         * we ignore the return code and just re-evaluate the site table.
         */

        executeCallback(8,this);
        event_Deactivate();
    }
    return !localSite.willNotCoordinate();
}

/**
 * Abort initiation with no coordinator available.
 */

private int NoCoordinator()
{
    Tr.event(tc,"NoCoordinator",this);
    // Records the abort reason before aborting; callers return the 100 directly.
    event_SetTranAbort(1135);
    event_Abort(false);
    return 100;
}

/**
 * End the top-level transaction: choose a coordinator and either migrate
 * to it, coordinate locally, or commit trivially when no one else is involved.
 */

final int event_EndTopLevel()
{
    Tr.entry(tc,"event_EndTopLevel",this);
    if (!isEligibleToEnd) {
        Tr.exit(tc,"ineligible");
        return isBeginner ? 100 : 120;
    }

    if (isAborted()) {
        Tr.exit(tc,"aborted");
        return 100;
    }

    if (outstandingChildren != 0) {
        Tr.exit(tc,"children");
        return 130;
    }

    if (outstandingRPCs != 0 || locallyActiveRPCs != 0) {
        Tr.exit(tc,"requests");
        return 131;
    }

    PerformanceMetrics perfMetrics = family.perfMetrics;

    if (perfMetrics != null) {
        family.perfMetrics_commitRequestTime = perfMetrics.commitRequested();
    }

    isEligibleToEnd = false;
    family.lastCallPending = false;
    if (!family.lastCallCompleted) {
        event_Deactivate();
    }

    /*
     * If we're already globally committed, then just deliver the callback.
     */

    if (family.isGloballyCommitted) {
        event_DeliverLocalCommit();
        Tr.exit(tc,"globally committed");
        return 0;
    }

    // A deferred commit leaves commitDesired false until event_ProvideOutcome supplies the
    // outcome.
    family.commitDesired = !family.commitDeferred;
    family.setFinalPrepare();

    // Each path with a chosen site either breaks or restarts the loop, so the code after the if
    // block runs only when no coordinator was chosen.
    chooseCoordinator:
    while (true) {
        Site site = event_ChooseCoordinator();

        if (site != null) {
            boolean ours = site.applId == ourApplId();

            if (!ours) {
                event_MigrateCoordinator(site);
                break;
            }

            // Only the first indirect participant from another application matters: acceptance
            // stops the scan and we coordinate; refusal restarts the choice.
            for (int i=0; i<siteList.list.length;i++) {
                SiteData siteData = siteList.list[i];

                if (siteData.isIndirectParticipant()
                    && siteData.applId != ourApplId()) {
                    if (pleaseCoordinate()) {
                        break;
                    }

                    /* the application refused; choose a coordinator again */

                    continue chooseCoordinator;
                }
            }

            event_EstablishCoordinator(ourApplId());
            event_BecomeCoordinator();
            break;
        }

        // With no coordinator, an indirect participant from another application or any relative
        // with prepare callbacks makes the transaction abort.
        for (int i=0; i<siteList.list.length;i++) {
            SiteData siteData = siteList.list[i];

            if (siteData.isIndirectParticipant()) {
                if (!isOurApplId(siteData.applId)) {
                    Tr.exit(tc,"no coordinator, other participants");
                    return NoCoordinator();
                }
            }
        }

        for (Trec t=(Trec) this;
             t != null;
             t = t.nextRelative(this))
        {
            if (t.beforePrepareCallbacks() != null) {
                Tr.exit(tc,"no coordinator, prepare callbacks requested");
                return NoCoordinator();
            }

            if (t.beforePrepareTransactionalCallbacks() != null) {
                Tr.exit(tc,"no coordinator, prepare callbacks requested");
                return NoCoordinator();
            }
        }

        Tr.event(tc,"trivial commit",this);

        /*
         * No other participants and no prepare callbacks: commit locally
         * as read-only.
         */

        family.isLocallyReadOnly = true;
        // The order is fixed: prepared, then globally committed, then delivered.
        event_BecomePrepared();
        family.isGloballyCommitted = true;
        event_DeliverLocalCommit();
        Tr.exit(tc,"trivial");
        return 0;
    }

    Tr.exit(tc,"event_EndTopLevel");
    return 0;
}

/**
 * Defer the commit decision, unless another coordinator is already
 * insisted upon or commit is already deferred.
 */

final int event_DeferCommit() {
    Tr.entry(tc,"event_DeferCommit",this);

    if ((family.coordinator != null)
        && !isOurApplId(family.coordinator)) {
        Tr.exit(tc,"another coordinator already insisted upon");
        return 141;
    }

    // Deferring twice is refused with the same 141 as a foreign coordinator.
    if (family.commitDeferred) {
        Tr.exit(tc,"commit already deferred");
        return 141;
    }

    Family currentFamily = family;
    // commitWasDeferred stays set after event_ProvideOutcome clears commitDeferred.
    currentFamily.commitWasDeferred = true;
    currentFamily.commitDeferred = true;
    Tr.exit(tc,"event_DeferCommit");
    return 0;
}

/**
 * Supply the outcome for a deferred commit.
 */

final int event_ProvideOutcome(boolean commit) {

    Tr.entry(tc,"event_ProvideOutcome",this);

    if (!family.commitDeferred) {
        Tr.exit(tc,"not deferred");
        return 100;
    }

    // Both outcomes act on the top ancestor, not on this transaction.
    if (commit) {
        family.commitDesired = true;
        family.commitDeferred = false;
        topAncestor().event_LogPrepareRecord(false);
    } else {
        topAncestor().event_Abort(true);
    }

    Tr.exit(tc,"event_ProvideOutcome");
    return 0;
}

/**
 * Generate our own private timestamp
 */

private void GenerateBeginTimeProperty() {

    Tr.event(tc,"GenerateBeginTimeProperty",this);

    /* get the time in seconds and store it low byte first in four bytes */

    int seconds = (int) (service.clock.getTime() / 1000);
    family.familyBeginTime = new byte[4];

    for (int i=0; i<4; i++) {
        family.familyBeginTime[i] = (byte) (seconds & 0xFF);
        seconds >>= 8;
    }
}

/**
 * Error signalling that the application refuses to coordinate.
 */

static class RefusesToCoordinate
extends Error
{
private final EventControl outer;

RefusesToCoordinate(EventControl outer)
{
    this.outer = outer;
}

}
}
