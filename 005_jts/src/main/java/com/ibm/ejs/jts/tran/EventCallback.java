package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Vector;

//
// Callback list elements are registered so that the same callback can
// be added several times.

abstract class EventCallback
  extends EventCommit
{
  private static final TraceComponent tc = Tr.register(EventCallback.class);

  EventCallback(Tran t, Trec ta)
    {super(t, ta);}

  //
  // Add a callback of the given type on this transaction.
  ///
  // The return value indicates whether the callback was registered.
  // 0 = succeeded, 
  // 1 = after-CWRT callbacks are not registered
  // 100 = can't register for this callback type at this point
  ///
  final int addCallback_(int callbackType, TransactionStateListener listener) {
    int result = addCallback__(callbackType, listener);
  
    if (tc.isEventEnabled()) {
     Tr.event(
       tc,
       "addCallback_",
       new Object[]{this, new Integer(callbackType), listener, new Integer(result)}
     );
    }

    return result;	      
  }    
  
  /**
   * Types with no case below, such as 3, register without any state check. A type outside the
   * callbacks array throws.
   */
  private int addCallback__(int callbackType, TransactionStateListener listener) {

    switch (callbackType) {
    case 0: // before abort
      if (family.isLoggingCommit)
        return 100;
      if (family.isLocallyResolved)
        return 100;
      if (isBeforeAbortComplete)
	return 100;
      break;

    case 1: // before prepare
      if (family.isLoggingCommit)
        return 100;
      if (family.isLocallyResolved)
        return 100;
      // Allowed on nested transactions as well as at top level.
      family.prepareCallbacksRegistered = true;
      break;

    case 2: // before prepare, transactional
      if (family.isLoggingCommit)
        return 100;
      if (family.isLocallyResolved)
        return 100;
      // Allowed on nested transactions as well as at top level.
      family.prepareCallbacksRegistered = true;
      family.prepareTransactionalCallbacksRegistered = true;
      break;

    case 4: // during resolution
      if (family.isLocallyResolvedExternally)
        return 100;
      break;

    case 5: // after resolution
      if (family.isLocalResolutionComplete)
        return 100;
      break;

    case 6: // after CWRT
      return 1;

    case 7: // after finished
      break;

    case 8: // please coordinate
      // Only a top-level transaction may register this callback.
      if (parent() != null)
	return 100;
      break;

    case 9: // heuristic damage
      break;
    }

    // If this is the first callback, then create its slot.
    if (callbacks[callbackType] == null)
      callbacks[callbackType] = new Vector();

    // Add to the list and return successful registration.
    callbacks[callbackType].addElement(new TransactionContextCallback((Transaction)this, listener));
    return 0;
  }


  //
  // Subroutine to call all callbacks in the current subtree.
  ///
  final void executeCallbackTree(int callbackType, Trec t_)
  {
    Tr.entry(tc, "executeCallbackTree", this);
    // Walks this subtree in nextRelative order, starting at this node.
    Trec t0 = this;
    while (t0 != null) {
      t0.executeCallback(callbackType, t_);
      t0 = t0.nextRelative(this);
    }
    Tr.exit(tc, "executeCallbackTree");
  }
  final void executeCallbackTree(int callbackType)
  {executeCallbackTree(callbackType, null);}

  //
  // Execute the callbacks of the given type registered on this
  // transaction, most recently registered first, with this
  // transaction unlocked.  Heuristic-damage callbacks stay
  // registered; the others are consumed.
  ///
  final void executeCallback(int callbackType, Trec t_)
  {
    Tr.event(tc, "executeCallback", this);
    Vector cb = callbacks[callbackType];
    if (cb == null)
      return;
    // The list is detached before running, so callbacks registered meanwhile go to a new list and
    // are not run in this pass. Heuristic-damage callbacks keep a copy and can fire again.
    callbacks[callbackType] = callbackType == 9?
                              (Vector)cb.clone() : null;
    unlockRef();
    // Runs from the end, most recent first. For type 1, isLastCallback marks the earliest
    // registered one (index 0).
    for (int i=cb.size(); --i>=0; ) {
      TransactionContextCallback c = (TransactionContextCallback)cb.elementAt(i);
      if (tc.isEventEnabled())
        Tr.event(tc, "Executing", new Object[] {c, c.listener, this});
      switch (callbackType) {
	case 0:
	  c.listener.beforeAbort(c); break;
	case 1:
	  c.isLastCallback = (i == 0);
	  c.listener.beforePrepare(c); break;
	case 2:
	  c.target = (Transaction)t_;
	  c.listener.beforePrepare(c); break;
	case 3:
	  c.listener.afterPrepare(c); break;
	case 4:
	  c.listener.duringResolution(c); break;
	case 5:
	  c.listener.afterResolution(c); break;
	case 6:
	  c.listener.afterCWRT(c); break;
	case 7:
	  c.listener.afterFinished(c); break;
	case 8:
	  c.listener.pleaseCoordinate(c); 
	  // A decline stops the remaining callbacks. t_ is relocked instead of this, so type 8 needs a
	  // non-null t_.
	  if (!c.willCoordinate) {
	    t_.relockDeref();
	    t_.localSite.setWillNotCoordinate();
	    return;
	  }
	  break;
	case 9:
	  c.listener.heuristicDamage(c); break;
      }
    }
    relockDeref();
  }
  final void executeCallback(int callbackType)
  {executeCallback(callbackType, null);}
}
