package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.ras.TraceElement;

/**
 * EventCoord handles coordinator proposal, establishment and selection
 * for a transaction family.
 */

abstract class EventCoord
extends EventCwrt
{
    private static final TraceComponent tc = 
        Tr.register(EventCoord.class);

/**
 * Constructor
 *
 * @param service The owning transaction service.
 * @param trec The transaction record.
 */

EventCoord(
    Tran service,
    Trec trec)
{
    super(service, trec);
}

/**
 * A site proposes to act as coordinator for the current transaction.
 *
 * Basic implementation:
 *
 * - if coordinator not nil and not proposer, refuse request
 * - if permanent and no coordinator yet, set the proposer as coordinator
 * - mark proposer as a proposed coordinator
 *
 * @param proposer ApplId of site proposing to act as coordinator
 * @param permanent true if the proposer becomes the coordinator at once
 * @param sync true if the transaction must be active and not aborted
 */

final int event_ProposeCoordinator(
    Application proposer,
    boolean permanent,
    boolean sync)
{
    Tr.entry(tc,"event_ProposeCoordinator",this);

    // With sync, a proposal is accepted only while the transaction is active and not aborted.
    if (sync) {
        if (activityCount == 0 || isAborted()) {
            Tr.exit(tc,"invalid");
            return 100;
        }
    }

    SiteData site = topAncestor().siteList.lookup(proposer);

    // Coordinators are compared by reference. A repeated proposal from the current coordinator
    // returns 0 without marking its site again.
    if (family.coordinator != null) {
        if (family.coordinator != proposer) {
            Tr.exit(tc,"coordinator conflict");
            return 141;
        }
    } else {
        // A permanent proposal fixes the coordinator, updates the stamp and reprocesses the top
        // ancestor's site list before the site is marked as proposed.
        if (permanent) {
            family.coordinator = proposer;
            family.updateStamp();
            topAncestor().event_ProcessSiteList();
        }

        // Sites are looked up in the top ancestor's list, so proposals made on a nested
        // transaction are recorded at the top.
        if (site == null) {
            site = topAncestor().siteList.insert(proposer);
        }

        site.setIsProposedCoordinator();
    }

    Tr.exit(tc,"event_ProposeCoordinator");
    return 0;
}

/**
 * Establish the coordinator of the transaction.  If a different
 * coordinator is already set, the transaction is aborted.
 *
 * @param coordinator ApplId of site to act as coordinator
 */

final void event_EstablishCoordinator(Application coordinator)
{
    Tr.entry(tc,"event_EstablishCoordinator",this);

    // Establishing the same coordinator again does nothing. A different one aborts with 1136 and
    // leaves the coordinator unchanged.
    if (family.coordinator != null) {
        if (family.coordinator != coordinator) {
            event_SetTranAbort(1136);
            event_Abort(false);
        }
    } else {
        family.coordinator = coordinator;
        family.updateStamp();
    }

    Tr.exit(tc,"event_EstablishCoordinator");
}

/**
 * Retrieve the identifier of the current coordinator.  Return it if
 * we have a definite one, otherwise return one of the proposed
 * coordinator identifiers.  Return null if there is none.
 */

final Application event_GetCoordinator()
{
    if (family.coordinator != null) {
        return family.coordinator;
    }

    // Without a fixed coordinator, the first proposed site in list order is returned.
    for (int i=0; i<siteList.list.length;i++) {
        SiteData siteData = siteList.list[i];

        if (siteData.isProposedCoordinator()) {
            return siteData.applId;
        }
    }

    return null;
}

/**
 * Choose the site to act as coordinator:
 *
 * If there is an explicitly identified coordinator, then it is our only
 * choice; null is returned if that site will not coordinate.
 *
 * Otherwise a proposed coordinator willing to coordinate is chosen.  If
 * there is none and a pre-prepare is pending, a reachable site that can
 * safely prepare before migrating is chosen.  Failing that, we pick
 * ourselves, unless we are an ephemeral client or will not coordinate, in
 * which case any other site willing to coordinate is chosen.
 *
 * @return the chosen site, or null if there are no candidates
 */

final Site event_ChooseCoordinator()
{
    Tr.entry(tc,"event_ChooseCoordinator",this);
    assertTopLevel();
    // An insisted coordinator is the only candidate: if it will not coordinate, null is returned
    // and no other site is tried.
    if (family.coordinator != null) {
        Site site = siteList.insert(family.coordinator);

        if (site.willNotCoordinate()) {
            site = null;
        }

        // Tested first, so the string concatenation is skipped when event tracing is off.
        if (((TraceElement)tc).isEventEnabled()) {
            Tr.event(tc,"coordinator insisted; returning site = "+site,this);
            if (site != null) {
                Tr.event(tc,"application = "+site.applId,this);
            }
        }
        Tr.exit(tc,"insisted");
        return site;
    }

    Site site = null;

    for (int i=0; i<siteList.list.length;i++) {
        Site siteData = siteList.list[i];

        if (siteData.isProposedCoordinator()) {
            if (!siteData.willNotCoordinate()) {
                // A later candidate replaces the current choice only while that choice is
                // unreachable or unrecoverable, so the first reachable and recoverable site wins.
                // Example: A unreachable, B reachable and recoverable, C reachable gives B.
                if (site == null || !site.isReachable() || !site.isRecoverable()) {
                    site = siteData;
                }
            }
        }
    }

    if (site == null && family.prePreparePending) {
        Tr.event(tc,"migration desired, but no coordinator proposed",this);

        /* No proposed coordinator: look for a reachable site willing to
         * coordinate that can safely prepare before migrating.
         */

        for (int i=0; i<siteList.list.length; i++) {
            Site candidate = siteList.list[i];

            // Returns the first match at once, without the reachable/recoverable preference used
            // above.
            if (candidate.isReachable()
                && !candidate.willNotCoordinate()
                && event_SafeToPrepareBeforeMigrating(candidate)) {
                Tr.exit(tc,"found an eligible coordinator, site = "+candidate);
                return candidate;
            }
        }
    }

    if (site == null) {
        site = localSite;
        Tr.event(tc,"no suggested candidates",this);

        // We choose ourselves unless the client is ephemeral or we will not coordinate. In that
        // case any willing site is chosen with the same preference, and null means no site is
        // willing.
        if (service.trConfig.clientIsEphemeral || site.willNotCoordinate())
        {
            Tr.event(tc,"unable to coordinate; looking again",this);
            site = null;

            for (int i=0; i<siteList.list.length;i++) {
                Site siteData = siteList.list[i];

                if (!siteData.willNotCoordinate()) {
                    if (site == null || !site.isReachable() || !site.isRecoverable()) {
                        site = siteData;
                    }
                }
            }
        }
    }

    Tr.exit(tc,"event_ChooseCoordinator");
    return site;
}
}
