/*
 * Maintains the local site's completion and prepare state for a transaction family, and derives
 * the family's tree-wide prepare and finish flags from the site list. Calls made on a
 * subtransaction are forwarded to the top ancestor, so state is changed only on the top-level
 * transaction's local site and family. event_BecomePrepared and event_BecomeUnprepared record a
 * new local state and then rerun event_ProcessSiteList. That method recomputes each site's
 * preparability, pushes non-preparability up to controllers and sets the family's subtree and tree
 * flags. event_UpdateCompletionState picks a local state from the family's counts, and
 * event_ResetController keeps the top-level site's controller in step with the first eligible
 * controller.
 */
package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.ras.TraceElement;
import com.ibm.ejs.util.Util;

abstract class EventState extends EventWait implements TranTrace
{
   private static final TraceComponent tc = Tr.register(EventState.class);

   EventState(Tran lo, Trec rec) { super(lo,rec); }

   /**
    * Records newState on the top-level local site. A real change bumps the site's state ticker,
    * clears the controller of a fully aborted site and copies a fresh family stamp into the site.
    * The prepare flags are reset on every call, even when the state is unchanged: state 7 clears
    * both, and any other state sets both.
    */
   final void event_RecordLocalStateChange(int newState)
   {
      // A subtransaction delegates to its top ancestor, so only the top-level site's state is ever
      // written.
      if (parent()!=null)
        ((EventState)topAncestor()).event_RecordLocalStateChange(newState);
      else
      {
         Tr.entry(tc, "event_RecordLocalStateChange", this);

         SiteData site = localSite;

         int oldState = site.state();
         if (((TraceElement) tc).isEventEnabled()) Tr.event(tc, "oldState, newState",
                 new Object[]{Integer.toString(oldState),Integer.toString(newState)});

         if (oldState != newState)
         {
            site.incrementStateTicker();
            site.setState(newState);
            if (EventSiteState.IS_STATE_FULLY_ABORTED(newState)) site.setControllerSite(null);

            // A move to state 1 from any state other than 0, in a family that is completely dead
            // and not killed here, schedules a delayed message with code 51 to each site not yet
            // resolved, using the abandoned delivery timeout.
            if (newState == 1 &&
                  oldState != 0 &&
                  family.isCompletelyDead && !isKilled())
            {
               for (int i = 0; i < siteList.list.length; i++)
               {
                  Site target_site = siteList.list[i];
                  if (!EventSiteState.IS_STATE_RESOLVED(target_site.state()))
                     sendLater(target_site, 51,
                         service.eventDeliveryTimeouts.abandoned);
               }
            }
            // updateStamp increments the family counter, so the site's stamp advances only when
            // the state really changed.
            site.updateStamp = family.updateStamp();
         }

         if (newState == 7)
            site.isPrepareRecursive=site.isPrepareValid=false;
         else
            site.isPrepareRecursive=site.isPrepareValid=true;
         Tr.exit(tc, "event_RecordLocalStateChange");
      }
   }

   /**
    * Only a null vector counts as having no candidates; otherwise element 0 is taken as the new
    * controller. A change is recognised by comparing applId values, so a different SiteData for
    * the same application is not a change. Each real change clears the controller-lost flag and
    * bumps the state ticker; otherwise the site is left untouched.
    */
   final void event_ResetController()
   {
      Tr.entry(tc, "event_ResetController", this);
      SiteData myInstance = localSite.topLevelSite;
      if (family.eligibleControllers == null)
      {
         /*
            There are no longer any aspiring controllers at this site for this family.
         */
         if (myInstance.controllerSite()!=null)
         {
            Tr.event(tc, "lost controller; none available", this);
            myInstance.setIsControllerLost(false);
            myInstance.setControllerSite(null);
            myInstance.incrementStateTicker();
         }
      }
      else
      {
         Trec newController = (Trec)family.eligibleControllers.elementAt(0);
         SiteData controllerInstance = newController.controllerSite();
         if (myInstance.controllerSite()==null ||
             controllerInstance.applId != myInstance.controllerSite().applId)
         {
	    Tr.event(tc, "controller change", this);
            myInstance.setIsControllerLost(false);
            myInstance.setControllerSite(controllerInstance.topLevelSite);
            myInstance.incrementStateTicker();
         }
      }

      Tr.exit(tc, "event_ResetController");
   }

   /**
    * Tests family conditions in priority order. A forced finish records state 1; outstanding
    * heuristic outcomes or a missing damage acknowledgement record nothing. Otherwise the kill and
    * abandon counts choose the state, using different states depending on whether local resolution
    * is complete. For example, with resolution complete, nonKilledTransactionCount 2 and
    * nonAbandonedTransactionCount 0, state 2 is recorded. When no test matches, the state is left
    * unchanged.
    */
   final void event_UpdateCompletionState()
   {
      Tr.entry(tc, "event_UpdateCompletionState", this);
      if (family.isFinishedForcibly)
      {
         /* In this case, we don't care about all the counts. */
         event_RecordLocalStateChange(1);
         Tr.exit(tc, "forcibly finished");
      }
      else
      if (family.localHeuristicOutcomeCount != 0 ||
          family.isHeuristicDamageAcknowledgementMissing)
      {
         /* There is heuristic activity that must be resolved before our state can go forward. */
      }
      else
      if (family.isLocalResolutionComplete)
      {
         /* We've committed or aborted ourselves. */
         if (family.nonKilledTransactionCount == 0)
            event_RecordLocalStateChange(1);
         else
         if (family.nonAbandonedTransactionCount == 0)
            event_RecordLocalStateChange(2);
         else
         if (family.isFinishedThisExecution)
            event_RecordLocalStateChange(0);
      }
      else
      {
         /* Local resolution is not complete; move ahead only once transactions are killed or abandoned. */
         if (family.nonKilledTransactionCount == 0)
            event_RecordLocalStateChange(3);
         else
         if (family.nonAbandonedTransactionCount == 0)
            event_RecordLocalStateChange(4);
      }
      Tr.exit(tc, "event_UpdateCompletionState");
   }

   /**
    * Always clears prepareCallbacksCompleted and sets prepareWasInterrupted, which ends
    * event_WaitUntilPrepared for callers that allow interruption. Only a family that was locally
    * prepared records state 7 and recomputes the site list. If such a family was recovered or is
    * dead upon reinfection, it is then aborted with code 1034. If the family was not prepared, the
    * local site must not be in a prepared state, and this is asserted.
    */
   final void event_BecomeUnprepared()
   {
      if (parent()!=null)
         topAncestor().event_BecomeUnprepared();
      else
      {
         Tr.entry(tc, "event_BecomeUnprepared", this);
         family.prepareCallbacksCompleted = false;
         family.prepareWasInterrupted = true;
         if (family.isLocallyPrepared)
         {
            family.isLocallyPrepared = false;
            event_RecordLocalStateChange(7);
            event_ProcessSiteList();
            if (family.hasBeenRecovered || family.isDeadUponReinfection)
               event_AbortEntireFamily(1034);
         }
         else
           Util.Assert(!EventSiteState.IS_STATE_PREPARED(localSite.state()));
         Tr.exit(tc, "event_BecomeUnprepared");
      }
   }

   /**
    * Prepares the top-level family at most once. A globally committed family only gets a warning,
    * and an already prepared family is left alone. The first call records state 10 for a read-only
    * family or 8 otherwise. It then reruns event_ProcessSiteList so that the tree flags reflect
    * the new local state.
    */
   final void event_BecomePrepared()
   {
      if (parent()!=null)
         ((EventState)topAncestor()).event_BecomePrepared();
      else
      {
         Tr.entry(tc, "event_BecomePrepared", this);

         if (family.isGloballyCommitted)
         {
            Util.Warning("Becoming prepared after family has committed.");
            Tr.exit(tc, "already committed");
         }
         else
         {
            if (!family.isLocallyPrepared)
            {
               family.isLocallyPrepared = true;
               event_RecordLocalStateChange(
                  family.isLocallyReadOnly ?
                     10 :
                     8);
               event_ProcessSiteList();
            }
            Tr.exit(tc, "event_BecomePrepared");
         }
      }
   }

   /**
    * Walks the chain of dangerous transactions through nextDeadTransaction and acknowledges each
    * one. For every site that is not fully aborted, it takes the Site returned by inserting that
    * site's applId into the transaction's site list. If that Site's subtree does not know the
    * outcome, the site is marked not preparable, and the propagation loop in event_ProcessSiteList
    * then carries this to its controllers.
    */
   private void ProcessDangerousTransactionList()
   {
      Tr.entry(tc, "ProcessDangerousTransactionList", this);
      Trec tran = family.firstDangerousTransaction;
      while (tran != null)
      {
        tran.event_ProcessDangerousTransactionAcknowledgement();

        for (int i=0; i<siteList.list.length; i++)
        {
          SiteData site = siteList.list[i];
          if (!EventSiteState.IS_STATE_FULLY_ABORTED(site.state()))
          {
            Site dtSite = tran.siteList.insert(site.applId);

            if (!dtSite.subtreeKnowsOutcome())
            {
              site.isPrepareValid = false;
              site.isPrepareRecursive = false;
            }
          }
        }
        tran = tran.nextDeadTransaction;
      }
      Tr.exit(tc, "ProcessDangerousTransactionList");
   }

   /**
    * Must run on the top-level transaction. Seeds each site's preparability, applies dangerous
    * transactions, propagates non-preparability to controllers until nothing changes, and then
    * derives the family's flags from every site.
    */
   final void event_ProcessSiteList()
   {
      SiteData controllerSite;
      Site localSite = this.localSite;
      SiteData site;
      // When a prepare request is pending, change starts true, so the propagation loop runs even
      // if no site can participate.
      boolean change = family.prepareRequestTransaction != null;

      assertTopLevel();

      /* First, determine for each site whether it can take part in prepare. */
      for (int i = 0; i < siteList.list.length; i++)
      {
         site = siteList.list[i];

         // A site is excluded if it is in state 7, has lost work, or is the coordinator while this
         // application is not; when this application is the coordinator, the last clause always
         // holds.
         boolean canParticipate =
            site.state() != 7 &&
            !site.hasLostWork() &&
            (family.coordinator == ourApplId() || family.coordinator != site.applId);

         site.isPrepareValid = canParticipate;
         site.isPrepareRecursive = canParticipate;
         if (canParticipate) change = true;
         // Both flags are reset for every site, so only the later passes of this run set them.
         site.isPotentialControlleeInQuestion = false;
         site.mustBePrepared = false;
      }

      if (family.firstDangerousTransaction != null)
         ProcessDangerousTransactionList();

      /*
         Propagate non-preparability from each site up to its controller until
         nothing changes any more.
      */
      while (change)
      {
         // Flags only go from true to false, so the loop ends. For example, in a list ordered A,
         // B, C, where A is controlled by B, B by C, and A is not preparable, the first pass
         // clears B and then C. A second pass finds no change and stops. A controllee whose
         // controller is lost, or the migration target controlled by the local site, does not
         // clear its controller.
         change = false;
         for (int i = 0; i < siteList.list.length; i++)
         {
            site = siteList.list[i];
            if (!site.isPrepareRecursive && (controllerSite = site.controllerSite()) != null)
            {
               if (!site.isControllerLost() &&
                   controllerSite.isPrepareRecursive &&
                   !(controllerSite == localSite && site.applId == family.migrationTarget))
               {
                  controllerSite.isPrepareRecursive = false;
                  change = true;
               }
            }
         }
      }

      // These are optimistic defaults that the loop below only clears; the exception is
      // isLastToPrepare, which starts false while a last call is in progress.
      family.isSubtreePrepared = true;
      family.isSubtreeFinished = true;
      family.isSubtreeFinishedOrEphemeral = true;
      family.isTreePrepared = true;
      family.isTreeOtherwiseReadOnly = true;
      family.isLastToPrepare = !family.lastCallInProgress;
      family.isPrepareUnsafe = false;

      for (int i = 0; i < siteList.list.length; i++)
      {
         site=siteList.list[i];
         if (site == localSite)
         {
            /*
               A not recursively preparable subcontroller implies tree not prepared.
            */
            if (!site.isPrepareRecursive && site.isIndirectParticipant())
               family.isTreePrepared = false;
         }
         else
         {
            // A remote indirect participant that is not recursively preparable clears the
            // tree-prepared, read-only and last-to-prepare flags. A preparable one still clears
            // isTreeOtherwiseReadOnly unless it is resolved or prepared read-only.
            if (site.isIndirectParticipant())
            {
               if (!site.isPrepareRecursive)
               {
                  family.isTreeOtherwiseReadOnly = family.isLastToPrepare = family.isTreePrepared =
                  family.isTreeOtherwiseReadOnly = false;
               }
               else
               {
                  if (!EventSiteState.IS_STATE_RESOLVED(site.state()) &&
                      !EventSiteState.IS_STATE_PREPARED_READ_ONLY(site.state()))
                     family.isTreeOtherwiseReadOnly = false;
               }
            }

            if (site.isPotentialControlleeInQuestion)
            {
               site.mustBePrepared = true;
               family.isSubtreePrepared = false;
            }


            // Applies to remote sites controlled directly by the local site, other than the
            // migration target. A non-preparable one must be prepared and keeps the subtree
            // unprepared. One not uninvolved keeps the subtree unfinished, and if it is
            // recoverable it also clears isSubtreeFinishedOrEphemeral.
            if (site.controllerSite() == localSite &&
                site.applId != family.migrationTarget)
            {
               if (!site.isPrepareRecursive)
               {
                  site.mustBePrepared = true;
                  family.isSubtreePrepared = false;
               }

               if (!EventSiteState.IS_STATE_UNINVOLVED(site.state()))
               {
                  family.isSubtreeFinished = false;
                  if (site.isRecoverable()) family.isSubtreeFinishedOrEphemeral = false;
               }
            }

            /*
               A site that requested heuristic damage reports but is neither recoverable
               nor transitively reachable via reliable sites makes prepare unsafe.
            */

            if (site.hasRequestedHeuristicDamageReports() &&
               !site.isRecoverable() &&
               !site.isReliablyTransitivelyReachable())
               family.isPrepareUnsafe = true;
         }
      } // for all sites.

      /*
         If we initiate the commit but are not last to prepare, every remote indirect
         participant that is not recursively preparable has to be prepared.
      */
      if (family.isSubtreePrepared && family.isCommitInitiator() &&
          !family.isLastToPrepare && family.prepareRequestTransaction != null)
      {
         for (int i = 0; i < siteList.list.length; i++)
         {
            site = siteList.list[i];
            if (site.isIndirectParticipant())
            {
               if (!site.isPrepareRecursive)
               {
                  if (site.applId != ourApplId())
                  {
                     site.isPotentialControlleeInQuestion = true;
                     site.mustBePrepared = true;
                  }
               }
            }
         }
         // This is cleared even when no site was marked in the loop.
         family.isSubtreePrepared = false;
      } // if isSubtreePrepared

      if (((TraceElement) tc).isEventEnabled()) Tr.event(tc, "ProcessSiteList result: " +
                           " isSubtreePrepared=" + family.isSubtreePrepared +
                           " isSubtreeFinished=" + family.isSubtreeFinished +
                           " isSubtreeFinishedOrEphemeral=" + family.isSubtreeFinishedOrEphemeral +
                           " isTreePrepared=" + family.isTreePrepared +
                           " isTreeOtherwiseReadOnly=" + family.isTreeOtherwiseReadOnly +
                           " isLastToPrepare=" + family.isLastToPrepare +
                           " isPrepareUnsafe=" + family.isPrepareUnsafe +
                           "");
   }

   /**
    * Starts with this transaction and follows nextRelative(this) until it returns null, flagging
    * each transaction that was neither killed locally nor killed remotely.
    */
   final void event_EphemeralOutcomePossible()
   {
      Tr.entry(tc, "event_EphemeralOutcomePossible", this);
      for (Trec tran = this; tran != null; tran = tran.nextRelative(this))
      {
         if (!tran.isLocallyKilled && !tran.wasRemotelyKilled)
            tran.isEphemeralOutcomePossible = true;
      }
      Tr.exit(tc, "event_EphemeralOutcomePossible");
   }

} // class EventState
