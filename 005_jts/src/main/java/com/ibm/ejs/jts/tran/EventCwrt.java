package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Vector;

/**
 * EventCwrt supports CWRT (relative commit) queries between transactions
 * of the same family, the callbacks delivered when such queries are
 * resolved, and the nested outcome requests exchanged with other sites.
 */

abstract class EventCwrt
extends EventFinish
implements TranTrace
{
    private static final TraceComponent tc = 
        Tr.register(EventCwrt.class);

/**
 * Constructor
 *
 * @param service The owning transaction service.
 * @param trec The transaction record.
 */

EventCwrt(Tran service, Trec trec)
{
    super(service, trec);
}

/**
 * See if a specific transaction is an ancestor of this one.
 *
 * @param root Trec which might be superior
 *
 * @return true if root is this transaction or superior to it.
 */

private boolean isDescendantOf(Trec root)
{
    TrecData subordinate;

    subordinate = this;

    for (;;) {
        // The null test comes first, so a null root always gives false.
        if (subordinate == null) {
            return false;
        } else if (subordinate == root) {
            return true;
        } else {
            subordinate = subordinate.parent();
        }
    }
}

/**
 * Compute the eldest ancestor that is committing with us.
 *
 * @param upstop Upper limit on the search
 *
 * @return The eldest committing ancestor
 */

private Trec computeCommitPoint(Trec upstop)
{
    Tr.entry(tc, "computeCommitPoint", this);

    Trec candidate = upstop;

    // Returns the ancestor of upstop whose parent is an ancestor of this transaction. Example:
    // root R with children A and B, target A1 under A, questioner under B: A1 is skipped because A
    // is not our ancestor, and A is returned because R is.
    while (!isDescendantOf(candidate.parent())) {
        candidate = candidate.parent();
    }

    Tr.exit(tc, "computeCommitPoint", candidate);
    return candidate;
}

/**
 * Determine whether commit scope exited.
 */

private static int IsRelativelyCommitted(TransactionContextCallback cwrt)
{
    Tr.entry(tc,"IsRelativelyCommitted");
    EventCwrt questioner       = (EventCwrt) cwrt.transaction;
    EventCwrt target           = (EventCwrt) cwrt.target;

    // Undo is checked first (questioner 2, target 1), then an ancestor target gives 4 at once. Any
    // nonzero result is final and causes delivery.
    if (questioner.isUndone()) {
        Tr.exit(tc,"questioner aborted");
        return 2;
    }

    if (target.isUndone()) {
        Tr.exit(tc,"target aborted");
        return 1;
    }

    if (questioner.isDescendantOf(target)) {
        Tr.exit(tc,"ancestor");
        return 4;
    }

    // Computed once and cached on the callback, so a queued query reuses it on each recheck.
    if (cwrt.commitPoint == null) {
        cwrt.commitPoint =
            (Transaction) questioner.computeCommitPoint(target);
    }

    Trec commitPoint            = (Trec) cwrt.commitPoint;
    TrecData commitPointParent  = commitPoint.parent();
    
    /* If either the target or the questioner is aborted, then the
     * questioner gets a "none" response.
     */

    if (target.isAborted() || questioner.isAborted()) {
        Tr.exit(tc,"none");
        return 0;
    }

    /* The commit point has ended if its creation group is older than the
     * current child creation group of its parent, or if the questioner's
     * ancestor below that parent was created in a later group than the
     * commit point. */
    
    if (commitPointParent != null
        && commitPoint.creationGroupInParent() != 0
        && commitPoint.creationGroupInParent()
            < commitPointParent.childCreationGroupCurrent())
   {
        // Group 0 on either side disables both comparisons. Example: a commit point from group 2
        // whose parent is now at group 3 is marked ended.
        commitPoint.event_Ended();
    } else if (questioner != commitPointParent) {
        TrecData questionerAncestor = questioner;

        // Climbs to the questioner's ancestor directly below the commit point's parent; the assert
        // fails if the questioner is not below that parent.
        while (questionerAncestor.parent() != commitPointParent) {
            questionerAncestor = questionerAncestor.parent();
            com.ibm.ejs.util.Util.Assert(questionerAncestor != null);
        }

	if (questionerAncestor.creationGroupInParent() != 0
            && commitPoint.creationGroupInParent() != 0
            && questionerAncestor.creationGroupInParent() >
               commitPoint.creationGroupInParent()) {
            commitPoint.event_Ended();
        }
    }

    // A questioner that has ended gives 3 before the commit point is tested; 0 leaves the query
    // queued.
    if (questioner.isEnded()) {
        Tr.exit(tc,"questioner committed");
        return 3;
    } else if (commitPoint.isEnded()) {
        Tr.exit(tc,"relative commit");
        return 4;
    } else {
        Tr.exit(tc,"IsRelativelyCommitted");
        return 0;
    }
}

/**
 * Look for queued CWRT queries that can now be resolved and deliver
 * the results to their listeners.
 */

final void event_RelativeCommitPossible()
{
    Tr.entry(tc,"event_RelativeCommitPossible",this);
    Vector list = family.cwrtCallbackList;
    Vector deliveryList = null;

    if (list == null) {
        return;
    }

    // A copy is walked, and each entry is taken off the family list while it is checked, because
    // the check may end a commit point and examine the family list again.
    Vector snapshot = (Vector) list.clone();
    for (int i=0; i<snapshot.size(); i++) {
        TransactionContextCallback cwrt = (TransactionContextCallback) snapshot.elementAt(i);
        int pos = list.indexOf(cwrt);
        if (pos < 0) {
            continue;
        }
        list.removeElementAt(pos);
        if ((cwrt.cwrtResult = IsRelativelyCommitted(cwrt)) !=0) {
            if (deliveryList == null) {
                deliveryList = new Vector();
            }
            deliveryList.addElement(cwrt);
        } else {
            list.insertElementAt(cwrt, Math.min(pos, list.size()));
        }
    }

    if (deliveryList == null) {
        return;
    }

    // Listeners run unlocked. The resolved entries are already off the family list, so they are
    // not examined again.
    unlockRef();

    for (int i=0; i<deliveryList.size(); i++) {
        TransactionContextCallback cwrt = (TransactionContextCallback) deliveryList.elementAt(i);
        cwrt.listener.afterCWRT(cwrt);
    }

    relockDeref();
    Tr.exit(tc,"event_RelativeCommitPossible");
}

/**
 * Get the relative commit state of a target transaction with respect to
 * this one.
 *
 * @param target controlRef for the transaction for which CWRT
 *      state is to be queried.
 */

final int event_GetRelativeCommitState(
    Trec target)
{
    Tr.entry(tc,"event_GetRelativeCommitState",this);
    // A target from another family gives 0 without a query being built.
    if (target.family != family) {
        return 0;
    }

    TransactionContextCallback cwrt = new TransactionContextCallback(
            (Transaction)this, null);

    cwrt.target = (Transaction) target;
    Tr.exit(tc,"event_GetRelativeCommitState");
    return IsRelativelyCommitted(cwrt);
}

/**
 * Queue a client callback on a CWRT transaction, delivering the callback
 * immediately if possible.  The target must share its family with the
 * caller.
 *
 * @param target controlRef for the transaction for which CWRT
 *      state is to be queried.
 * @param listener target for the callback method.
 */

final int event_CallAfterCWRT(
    Trec target,
    TransactionStateListener listener)
{
    Tr.entry(tc,"event_CallAfterCWRT",this);
    if (family != target.family) {
        Tr.exit(tc,"wrong family");
        return 100;
    }

    TransactionContextCallback cwrt = new TransactionContextCallback(
            (Transaction)this, listener);

    cwrt.target = (Transaction) target;
    // If the query is resolved at once, the listener is called directly and nothing is queued.
    if ((cwrt.cwrtResult = IsRelativelyCommitted(cwrt))!= 0) {
        listener.afterCWRT(cwrt);

        Tr.exit(tc,"executed");
        return 0;
    }

    /* Not resolved yet: queue the callback for later delivery.
     */

    Trec commitPoint = (Trec)cwrt.commitPoint;

    // A 0 result always passes through the commit point computation, so commitPoint is set here.
    if (family.cwrtCallbackList == null)
        family.cwrtCallbackList = new Vector();

    family.cwrtCallbackList.addElement(cwrt);
    target.isCWRTtarget = true;
    isCWRTquestioner = true;
    commitPoint.isCWRTcommitPoint = true;

    // A commit point begun here learns its outcome locally and needs no remote requests.
    if (commitPoint.isBeginner) {
        Tr.exit(tc,"ours");
        return 0;
    }

    SiteData siteData = commitPoint.siteList.insert(ourApplId());

    // The wantsOutcome flag on our own entry makes the requests below go out only once per commit
    // point.
    if (siteData.wantsOutcome()) {
        Tr.exit(tc,"already wanted");
        return 0;
    }

    siteData.setWantsOutcome();

    TrecData currentRoot = null;
    TrecData currentTrec = (Trec) cwrt.target;
    TrecData visited;

    /* Walk up from the target to the commit point, finding the first
     * transaction of the last run not begun here; its indirect
     * participants are asked for the nested outcome.
     */

    do {
        // Example: walking up through target (not begun here), P1 (begun here), P2 (not) and the
        // commit point (not) leaves currentRoot at P2. The commit point is not a beginner at this
        // point, so currentRoot is never null after the loop.
        visited = currentTrec;

        if (visited.isBeginner)
            currentRoot = null;
        else if (currentRoot == null)
            currentRoot = visited;

        currentTrec = visited.parent();
    } while (visited != commitPoint);

    if (currentRoot != null) {
        for (int k=0; k<currentRoot.siteList.list.length;k++) {
            siteData = currentRoot.siteList.list[k];

            if (!siteData.isIndirectParticipant()) {
                continue;
            }

            if (siteData.wantsOutcome()) {
                continue;
            }

            if (siteData.applId == ourApplId()) {
                continue;
            }

            // Each request goes through the commit point's own entry for that site.
            commitPoint.sendLater(
                    commitPoint.siteList.insert(siteData.applId),
                    51,
                    service.eventDeliveryTimeouts.nestedOutcomeRequest);
        }
    }

    // The retransmit timeout is scheduled even when no request was sent above.
    commitPoint.event_RequestNestedOutcomeTimeout();

    /* Reset the maximum number of retries that we will permit
     * outcome requests to make.
     */

    commitPoint.retriesRemaining = service.eventRetryLimits.relativeCommit;

    Tr.exit(tc,"event_CallAfterCWRT");
    return 0;
}

/**
 * Note that the given site wants the outcome, and send that outcome if
 * ready.  Otherwise request the outcome from the indirect participants.
 *
 * @param source Site from which the outcome request originated.
 *
 * @param target Coordinator for the outcome.
 */

final void event_WantsOutcome(
    Site source,
    Application target)
{
    Tr.entry(tc,"event_WantsOutcome",this);

    // A request from our own application is ignored and the site is not marked.
    if (source.applId == ourApplId()) {
        Tr.exit(tc,"self");
        return;
    }

    source.setWantsOutcome();

    // A killed transaction also answers with its outcome at once.
    if (isEnded() || isKilled()) {
        /*
         * It's already ended; send the outcome.
         */

        sendLater(
                source,
                51,
                service.eventDeliveryTimeouts.nestedOutcomeResponse);
    } else if (!isBeginner && !localSite.wantsOutcome()) {
        /*
         * Not ended and not begun here: ask the indirect participants
         * for the outcome, once.
         */

        localSite.setWantsOutcome();

        for (int k=0; k<siteList.list.length;k++) {
            Site siteData = siteList.list[k];

            if (!siteData.isIndirectParticipant()) {
                continue;
            }

            if (siteData.wantsOutcome()) {
                continue;
            }

            sendLater(
                    siteData,
                    51,
                    service.eventDeliveryTimeouts.nestedOutcomeRequest);
        }

        event_RequestNestedOutcomeTimeout();
    }

    Tr.exit(tc,"event_WantsOutcome");
}

/**
 * Mark the transaction (and, if not begun here, its relatives) as ended,
 * deliver resolvable CWRT callbacks and send the outcome to the sites
 * that want it.
 */

final void event_Ended()
{
    Tr.entry(tc, "event_Ended", this);
    Trec home = (Trec) this;

    // Idempotent: a second call returns before any relative is merged or any message is sent.
    if (isEnded()) {
        Tr.exit(tc,"already");
        return;
    }

    // Set before the relatives loop, which starts with this transaction itself.
    setIsEnded_l();

    if (!isBeginner) {
        Tr.event(tc, "marking relatives", this);

        for (Trec current = home;
             current != null;
             current = current.nextRelative(home)) {
            current.setIsEnded_l();

            /* Relatives are not merged if the transaction is killed. */

            if (current != home && !isKilled()) {
                // Each live relative is merged into this transaction.
                this.merge(current);
            }

            if (current.localSite != null)
                current.localSite.setKnowsOutcome_d(home);
        }
    }

    // Queued CWRT queries are rechecked before outcomes are sent, because ending may resolve them.
    event_RelativeCommitPossible();
    Tr.event(tc, "informing other sites", this);

    for (int i = 0; i < siteList.list.length; i++) {
        Site siteData = siteList.list[i];

        // Sites that already know the outcome are not told again.
        if (!siteData.wantsOutcome()
            || siteData.knowsOutcome()) {
            continue;
        }

        sendLater(siteData,
                  51,
                  service.eventDeliveryTimeouts.nestedOutcomeResponse);
    }

    Tr.exit(tc, "event_Ended");
}

/**
 * Schedule the only timeout routine used in this class
 */


void event_RequestNestedOutcomeTimeout()
{
    // The new handle replaces any earlier one held in abortTimeout.
    abortTimeout = addTimeout(
                        service.eventRetransmitTimeouts.nestedOutcome,
                        new NestedOutcomeTimeout());
}

/**
 * Timeout routine retransmitting nested outcome requests to the indirect
 * participants.  If the transaction is aborted, retries are exhausted and
 * it is not locally prepared, the entire family is aborted instead.
 */

class NestedOutcomeTimeout implements TimeoutInterface {

public void timeout(Object parm) {
    Tr.entry(tc,"event_NestedOutcomeTimeout.timeout",this);

    // If the family cannot be locked, the timeout ends without rescheduling.
    if (!lockFamily()) {
        Tr.exit(tc,"gone");
        return;
    }

    // A killed transaction is only unlocked: nothing is retransmitted or rescheduled.
    if (!isKilled()) {
        boolean fatalTimeout = false;

        // Retries are counted only while aborted, so an unaborted transaction retransmits each
        // period without limit. At 0 retries the family is aborted unless it is locally prepared,
        // in which case retransmits go on.
        if (isAborted()) {
            if (retriesRemaining == 0) {
                if (!family.isLocallyPrepared)
                    fatalTimeout = true;
            } else
                retriesRemaining--;
        }

        if (!fatalTimeout) {
            Tr.event(tc,"retransmit outcome requests",this);

            for (int k=0; k<siteList.list.length;k++) {
                Site site = siteList.list[k];

                if (site.applId == ourApplId())
                    continue;

                if (!site.isIndirectParticipant())
                    continue;

                // Each retransmit switches the site to its alternate address and uses the abort
                // delivery timeout.
                site.alternateAddress();

                sendLater(site,
                          51,
                          service.eventDeliveryTimeouts.abort);
            }

            event_RequestNestedOutcomeTimeout();
        } else {
            // Unlocks and returns here; no new timeout is scheduled.
            event_AbortEntireFamily(1034);
            unlockFamily();
            Tr.exit(tc, "aborting");
            return;
        }
    }

    unlockFamily();
    Tr.exit(tc, "event_NestedOutcomeTimeout.timeout");
}
}
}
