package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.Util;

abstract class EventActive
  extends EventCallback	
{
  private static final TraceComponent tc = Tr.register(EventActive.class);

  EventActive(Tran t_, Trec ta_) {super(t_, ta_);}

  //
  // Subroutine to treat this transaction as active for resolution
  // within this server process.  If active for the first time, it
  // becomes a participant and any pending family abandon timeout
  // is cancelled.
  ///
  final void event_LocalActivationWork()
  {
    SiteData clientSite = localSite;
    Util.Assert(clientSite != null);

    if (!clientSite.isDirectParticipant()) {
      Tr.event(tc, "event_LocalActivationWork: new", this);

      // Client becomes a participant.
      clientSite.setIsDirectParticipant_l();
      clientSite.setIsIndirectParticipant_l();

      // Add client transaction to live family structures.
      family.nonAbortedTransactionCount++;
      family.nonKilledTransactionCount++;
      family.nonAbandonedTransactionCount++;
      family.nonUndoneTransactionCount++;
      // The family now has a live member, so any pending abandon timeout is cancelled and its tag
      // cleared.
      if (family.abandonFamilyTimeoutTag != null) {
	service.trtimer.remove(family.abandonFamilyTimeoutTag);
	family.abandonFamilyTimeoutTag = null;
      }
    } else
      Tr.event(tc, "event_LocalActivationWork: old", this);
  }

  //
  // Subroutine to perform activation work on a family: the family
  // initialize callbacks are called once.  It does not call
  // initialize callbacks on participating transactions; that is the
  // caller's responsibility.
  //
  final void event_FamilyActivate()
  {
    TransactionListener[] listeners = service.tranListeners;

    if (!family.initializeCallbacksDone) {
      if (listeners != null) {
	// Listeners run with the reference lock released and are relocked after. The done flag is set
	// only once the lock is held again.
	unlockRef();
	for (int i=0; i<listeners.length; i++)
	  listeners[i].familyInitialize((Transaction)this);
	relockDeref();
      }
      family.initializeCallbacksDone = true;
    }
  }

  final void event_Activate()
  {
    TransactionListener[] listeners = service.tranListeners;

    Tr.entry(tc, "event_Activate", this);
    Util.Assert(!isAborted());
    event_LocalActivationWork();
    // Call family initializer if it hasn't been called yet.
    event_FamilyActivate();
    // Call initializer if not called yet.
    if (!initializeCallbacksDone) {
      if (listeners != null) {
       unlockRef();
       for (int i=0; i<listeners.length; i++)
         listeners[i].initialize((Transaction)this);
       relockDeref();
      }
      initializeCallbacksDone = true;
    }
    // Update activation count and call activate if this is first.
    if (activityCount++ == 0) {
      if (listeners != null) {
       unlockRef();
       for (int i=0; i<listeners.length; i++)
         listeners[i].activate((Transaction)this);
       relockDeref();
      }
      family.activeTransactions++;
    }
    Tr.exit(tc, "event_Activate");
  }

  final void event_Deactivate()
  {
    Tr.entry(tc, "event_Deactivate", this);
    // An unmatched deactivate at count 0 is ignored, so the count never goes negative. Only the 1
    // to 0 step calls deactivate and decrements the family count.
    if (activityCount != 0) {
      if (--activityCount == 0) {
        TransactionListener[] listeners = service.tranListeners;
	if (listeners != null) {
	  unlockRef();
	  for (int i=0; i<listeners.length; i++)
	    listeners[i].deactivate((Transaction)this);
	  relockDeref();
	}
	family.activeTransactions--;
      }
    }
    Tr.exit(tc, "event_Deactivate");
  }
}
