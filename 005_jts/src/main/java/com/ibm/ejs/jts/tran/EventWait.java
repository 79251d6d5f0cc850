package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 Waiting and blocking operations for a transaction family.
*/
abstract class EventWait extends TrecPack
{
   private static final TraceComponent tc = Tr.register(EventWait.class);

   EventWait(Tran lo, Trec rec) { super(lo,rec); }

   /**
     Blocks until the family is resolved externally or this transaction is undone,
     running delayed functions while waiting.  Returns without waiting if such a
     condition is already known.
   */
   final void event_WaitForResolution()
   {
      Tr.entry(tc, "event_WaitForResolution", this);
      // The condition is rechecked after every round. The wait blocks only when
      // callDelayedFunctions returns false, so delayed work runs before any block.
      while (!family.isLocallyResolvedExternally && !isUndone()) 
         if (!callDelayedFunctions())
            event_WaitForFamilyLoggingEvent();

      Tr.exit(tc, "event_WaitForResolution");
   }

   /**
     Blocks until the local site is recursively preparable, the family is locally
     resolved, the prepare was interrupted (when allowed) or the given transaction
     has been locally killed.

     @param pred The transaction whose local kill ends the wait
     @param allowInterrupt When false, an interrupted prepare does not end the wait.
    */
   final void event_WaitUntilPrepared(Trec pred, boolean allowInterrupt)
   {
      Tr.entry(tc, "event_WaitUntilPrepared", this);
      while (!localSite.isPrepareRecursive &&
             !family.isLocallyResolved &&
             !(allowInterrupt && family.prepareWasInterrupted) &&
             !pred.isLocallyKilled)
      {
         if (!callDelayedFunctions())
            event_WaitForFamilyLoggingEvent();
      }
      Tr.exit(tc, "event_WaitUntilPrepared");
   }

   /**
    * A fresh block event is created for each wait. Only the most recently created one is reachable
    * through the family for event_WakeupFamilyBlockEvent.
    */
   final void event_WaitForFamilyLoggingEvent()
   {
      Tr.entry(tc, "event_WaitForFamilyLoggingEvent", this);
      family.familyBlockEvent = new EventBlockEvent(topAncestor());
      family.familyBlockEvent.block();
      Tr.exit(tc, "event_WaitForFamilyLoggingEvent");
   }

   final void event_WakeupFamilyBlockEvent()
   {
      Tr.entry(tc, "event_WakeupFamilyBlockEvent", this);
      // Clearing the field after the wakeup makes further calls no-ops until another wait starts.
      if (family.familyBlockEvent != null)
      {
         family.familyBlockEvent.wakeup();
         family.familyBlockEvent = null;
      }
      Tr.exit(tc, "event_WakeupFamilyBlockEvent");
   }

} // class EventWait
