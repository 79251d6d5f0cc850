/*
 * Adapts one XAResource to the CORBA CosTransactions Resource callbacks (prepare, commit,
 * commit_one_phase, rollback, forget) and translates XAException error codes into CORBA heuristic
 * and system exceptions. Each instance serves one transaction branch xid. The completion methods
 * do XA work only after setXAResource has marked the instance ready; before that, commit, rollback
 * and forget just clean up. Several boolean flags and the inherited state field track progress,
 * and state 3 marks a failed resource manager, so the next commit or rollback first calls
 * reconnectRM to build a new XAResource from the factory named by the recovery wrapper. destroy is
 * the shared terminal step: it runs at most once, notifies recovery listeners, deregisters the xid
 * from the manager and returns any factory-created XAResource.
 */
package com.ibm.ejs.jts.jta.portable;

import com.ibm.ejs.jts.jta.WSResourceImplBase;
import com.ibm.ejs.jts.jta.XAResourceManager;
import com.ibm.ejs.jts.jta.XAReturnCodeHelper;
import com.ibm.ejs.jts.jta.XID;
import com.ibm.ejs.jts.jta.factory.DestroyXAResourceException;
import com.ibm.ejs.jts.jta.factory.XAResourceFactory;
import com.ibm.ejs.jts.jta.factory.XAResourceInfo;
import com.ibm.ejs.jts.jta.factory.XAResourceNotAvailableException;
import com.ibm.ejs.jts.jta.recovery.XARecoveryData;
import com.ibm.ejs.jts.jta.recovery.XARecoveryWrapper;
import com.ibm.ejs.jts.jta.recovery.XAResourceListener;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.NotSerializableException;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.TRANSIENT;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.Vote;

/**
 * This class is used to integrate the WebSphere JTA transaction manager
 * with XAResources, including their recovery.
 */

public class JTAXAResourceImpl extends WSResourceImplBase implements JTAXAResource
{

   /**
    * Set by the constructor and only read back through getRecoveryId; no XA logic in this class
    * consults it.
    */
   private int 							recoveryId			;
   /**
    * True only after setXAResource; when false, commit, rollback and forget skip the XA call and
    * just destroy. destroy resets it to false.
    */
   private boolean						ready		= false 	;
   /**
    * Set just before xa prepare and cleared only when prepare reports a rollback code; rollback
    * reads it on XAER_RMFAIL to choose between keeping the branch for retry and dropping it.
    */
   private boolean						prepared 	= false 	;
   /**
    * Set by setRecovery and never cleared here; it skips completionPreinvoke in rollback, keeps
    * the branch alive on XAER_RMFAIL and makes destroy notify listeners.
    */
   private boolean						recovery 	= false 	;
   /**
    * Set once by destroy; afterwards destroy and forget do nothing.
    */
   private boolean						completed 	= false 	;
   /**
    * destroy calls mgr.destroy(xid) unconditionally on its first run, so setManager must have been
    * called before any path reaches destroy.
    */
   private XAResourceManager             mgr         = null    ;

   /**
    * Factory that created the XAResource obtained by reconnectRM, if any.
    */
   private XAResourceFactory             factory      = null ;
   /**
    * Supplies the factory class name and XAResourceInfo that reconnectRM uses; with a null wrapper
    * reconnectRM returns null.
    */
   private XARecoveryWrapper			 wrapper 	  = null ;
   /**
    * Written to the recovery log by prepare before the resource manager is asked to prepare.
    */
   private XARecoveryData                recoveryData = null ;

   private static TraceComponent tc = Tr.register(JTAXAResourceImpl.class);

   //-----------------------------------------------------------------
   // Constructor.
   //-----------------------------------------------------------------

   public JTAXAResourceImpl(XID xid, int recoveryId, boolean LAOEnabled)
   {
   	 if( tc.isEntryEnabled() )
   	 {
   	 	Object args[] = { xid, new Integer(recoveryId), new Boolean(LAOEnabled) };
   	 	Tr.entry(tc, "JTAXAResourceImpl", args);
   	 }
     // xid and LAOEnabled are inherited fields; the XAResource itself arrives later through
     // setXAResource.
     this.xid = xid			        ;
     this.recoveryId = recoveryId	;
     this.LAOEnabled = LAOEnabled	;
     if( tc.isEntryEnabled() )
     	Tr.exit(tc, "JTAXAResourceImpl");
   }


   //-----------------------------------------------------------------------
   //  Resource interface methods.
   //-----------------------------------------------------------------------

   public final synchronized  void commit()
     throws NotPrepared,
            HeuristicRollback,
            HeuristicHazard,
            HeuristicMixed,
            SystemException
   {
     if( tc.isEntryEnabled() )
     {
        final Object[] args = { xaRes, xid, printState(state), new Boolean(ready) };
        Tr.entry(tc, "commit", args);
     }

     // Without an XAResource there is nothing to commit, so the branch is only cleaned up. This
     // happens when setXAResource was never called or destroy already ran.
     if (!ready) {
        destroy();
        if (tc.isEntryEnabled()) {
           Tr.exit(tc, "commit");
        }
        return;
     }

     // State 3 indicates a failed RM
     if (state == 3)
     {
        // Any TRANSIENT or INTERNAL from reconnectRM propagates out of commit before the XA call.
        // state is not reset here.
        XAResource newXaRes = reconnectRM();
        xaRes = newXaRes;
     }
     try
     {
        // false selects two-phase commit of a branch that was already prepared.
        xaRes.commit( xid, false );
        destroy();
     }
     catch (XAException xaex)
     {
        FFDCFilter.processException(xaex,"com.ibm.ejs.jts.jta.portable.JTAXAResourceImpl.commit","213",this);
        Tr.uncondEvent(tc, ("Encountered an XA resource error during an XA commit operation: error code: " +
                                                            XAReturnCodeHelper.convertXACode(xaex.errorCode)), xaex);

        // Heuristic outcomes do not destroy the branch, so a later forget can still reach the
        // resource manager. XA_HEURCOM is reported as HeuristicHazard because commit declares no
        // HeuristicCommit.
        if ( xaex.errorCode == XAException.XA_HEURRB    ) throw new HeuristicRollback()    ;
        else
        if ( xaex.errorCode == XAException.XA_HEURHAZ   ) throw new HeuristicHazard()      ;
        else
        if ( xaex.errorCode == XAException.XA_HEURMIX   ) throw new HeuristicMixed()       ;
        else
        if ( xaex.errorCode == XAException.XA_HEURCOM   ) throw new HeuristicHazard()      ;
        else
        if ( xaex.errorCode == XAException.XAER_PROTO   ) {
          // The resource manager rejected the call sequence, so the branch is dropped and the
          // caller is told it was not prepared.
          destroy()                                        ;
          throw new NotPrepared()                          ;
        }
        else
        if ( xaex.errorCode == XAException.XAER_NOTA    ) {
          // The resource manager has no record of the xid; this is treated as already complete, so
          // the branch is destroyed and commit returns normally.
          destroy()                                        ;
          return                                           ;
        }
        else
        if ( xaex.errorCode == XAException.XAER_RMERR    ) {
          Tr.warning(tc, "WTRN0014_XAER_RMERR_ON_COMMIT", xaRes);
          destroy()                                       ;
          throw new INTERNAL("XAER_RMERR")                 ;
        }
        else

        if ( xaex.errorCode == XAException.XAER_RMFAIL    )
        {
           // The branch is kept. Setting state to 3 makes the next commit reconnect before it
           // retries, and TRANSIENT tells the caller to retry.
           Tr.warning(tc, "WTRN0009_XAER_RMFAIL_ON_COMMIT", xaRes);

           // Store state to indicate a failed RM
           state = 3;

           throw new TRANSIENT("XAER_RMFAIL");
        }
        else

        // If the errorCode is set to XA_RETRY the resource is
        // still available for retry.
        if ( xaex.errorCode == XAException.XA_RETRY ) {
          // No state change is made, so the same XAResource is used again on the retry.
          throw new TRANSIENT("XA_RETRY");
        }
        else {
          // Can not handle the XA error coming from RM. should
          // destroy the resources any way and throw an exception.
          Tr.warning(tc, "WTRN0082_UNEXPECTED_XA_ERROR_ON_COMMIT " + XAReturnCodeHelper.convertXACode(xaex.errorCode));
          destroy()                                       ;
          throw new INTERNAL("Encountered an XA commit error: " + XAReturnCodeHelper.convertXACode(xaex.errorCode));
        }
     }
     finally {
       if( tc.isEntryEnabled() )
     	 Tr.exit(tc, "commit");
     }
   }

   public final synchronized void commit_one_phase()
     throws HeuristicHazard,
            SystemException
   {
     if( tc.isEntryEnabled() )
     {
        final Object[] args = { xaRes, xid, printState(state) };
        Tr.entry(tc, "commit_one_phase", args);
     }

     // Unlike in prepare, the boolean this call returns does not decide whether the commit runs.
     completionPreinvoke(67108864);

     try
     {
        // true requests a one-phase commit; prepare never ran, so no recovery entry was logged for
        // this branch.
        xaRes.commit( xid, true );
        destroy();
     }
     catch (XAException xaex)
     {
        FFDCFilter.processException(xaex,"com.ibm.ejs.jts.jta.portable.JTAXAResourceImpl.commit_one_phase","330",this);
        Tr.uncondEvent(tc, ("Encountered an XA resource error during an XA commit(onephase) operation: error code: " +
                                                                                               XAReturnCodeHelper.convertXACode(xaex.errorCode)), xaex);
        // forget runs first and usually destroys the branch; if its xa forget fails with RMFAIL or
        // RMERR, its TRANSIENT escapes instead of HeuristicHazard. All three heuristic codes
        // surface as HeuristicHazard.
        if ( xaex.errorCode == XAException.XA_HEURRB    ) { forget(); throw new HeuristicHazard() ;}
        else
        if ( xaex.errorCode == XAException.XA_HEURHAZ   ) { forget(); throw new HeuristicHazard() ;}
        else
        if ( xaex.errorCode == XAException.XA_HEURMIX   ) { forget(); throw new HeuristicHazard() ;}
        else {
          // Every other code destroys the branch before it is mapped, so no retry is possible. For
          // example, errorCode 103 lies in the 100–107 rollback range and becomes
          // TRANSACTION_ROLLEDBACK, while XA_HEURCOM falls to the final INTERNAL branch.
          destroy()                                        ;

          if      ( xaex.errorCode == javax.transaction.xa.XAException.XAER_NOTA   ) throw new INTERNAL("RM does not know this xid.");
          else if ( (100 <= xaex.errorCode) && (xaex.errorCode <= 107) ) throw new TRANSACTION_ROLLEDBACK("transaction branch rolled back.");
          else if ( xaex.errorCode == javax.transaction.xa.XAException.XAER_RMERR    ) {
            Tr.warning(tc, "WTRN0014_XAER_RMERR_ON_COMMIT", xaRes);
            throw new TRANSACTION_ROLLEDBACK("XAER_RMERR") ;
          } else if ( xaex.errorCode == javax.transaction.xa.XAException.XAER_RMFAIL    ) {
            Tr.warning(tc, "WTRN0071_XAER_RMFAIL_ON_COMMIT_ONE_PHASE", xaRes);
            throw new TRANSACTION_ROLLEDBACK("XAER_RMFAIL") ;
          } else {
            Tr.warning(tc, "WTRN0081_UNEXPECTED_XA_ERROR_ON_COMMIT_ONE_PHASE " + 
                      XAReturnCodeHelper.convertXACode(xaex.errorCode));
            throw new INTERNAL("Encountered an XA commit error: " + XAReturnCodeHelper.convertXACode(xaex.errorCode));
          }
        }
     }
     finally {
       if( tc.isEntryEnabled() )
     	 Tr.exit(tc, "commit_one_phase");
     }
   }

   public final synchronized void forget()
   {
      if (tc.isEntryEnabled()) {
         final Object[] args = { xaRes, xid };
         Tr.entry(tc, "forget", args);
      }

      // Not ready means there is no XAResource to call, so the branch is simply cleaned up.
      if (!ready) {
         destroy();
      } else if (!completed) {
         try {
             xaRes.forget(xid);
         } catch (XAException exc) {
             FFDCFilter.processException(exc,"com.ibm.ejs.jts.jta.portable.JTAXAResourceImpl.forget","397",this);
             Tr.warning(tc, "WTRN0020_XA_FORGET_ERROR", 
                 new Object[]
                     {
                         XAReturnCodeHelper.convertXACode(exc.errorCode),
                         exc
                     });
             // For RMFAIL and RMERR the branch is kept and TRANSIENT asks for a retry. Any other
             // forget error is only logged, and the branch is destroyed as if forget had
             // succeeded.
             if ((exc.errorCode==XAException.XAER_RMFAIL) || 
                 (exc.errorCode==XAException.XAER_RMERR)) {
                 if (tc.isEventEnabled())
                     Tr.event(tc, "Throwing TRANSIENT to force retry");
                 if( tc.isEntryEnabled() )
                     Tr.exit(tc, "forget");
                 throw new org.omg.CORBA.TRANSIENT();
             }
         }
         destroy();
      }
      if (tc.isEntryEnabled())
          Tr.exit(tc, "forget");
   }

   public final synchronized Vote prepare()
     throws HeuristicHazard,
            HeuristicMixed
   {
     if( tc.isEntryEnabled() )
     {
        final Object[] args = { xaRes, xid, printState(state) };
        Tr.entry(tc, "prepare", args);
     }

     // -1 matches neither XA_OK nor XA_RDONLY. So if completionPreinvoke returns false, or xa
     // prepare fails with a code outside 100–107, prepare ends by throwing TRANSACTION_ROLLEDBACK.
     int xaVote = -1;

     if (completionPreinvoke(67108864)) 
     {
        // If serialization of data fails, rollback
        try {
           // The recovery entry is written before the resource manager sees prepare. If
           // serialization fails, the branch is rolled back and the resource manager is never
           // asked to prepare.
           XARecoveryData.logRecoveryEntry(recoveryData);
        } catch (NotSerializableException e) {
           FFDCFilter.processException(e,"com.ibm.ejs.jts.jta.portable.JTAXAResourceImpl.prepare","457",this);
           if( tc.isEntryEnabled() )
              Tr.exit(tc, "Serialization of recovery data failed.");
           throw new TRANSACTION_ROLLEDBACK("Unable to log XA resource recovery information");
        }

        try
        {
          // Set before the call, so a prepare failure outside the rollback range leaves prepared
          // true. A later rollback that hits XAER_RMFAIL then keeps the branch for retry.
          prepared = true;
          xaVote = xaRes.prepare(xid);
        }
        catch (XAException xaex)
        {
           FFDCFilter.processException(xaex,"com.ibm.ejs.jts.jta.portable.JTAXAResourceImpl.prepare","444",this);
           Tr.error(tc, "WTRN0085_PREPARE_FAILED", new Object []{XAReturnCodeHelper.convertXACode(xaex.errorCode), xaex});
           // 100–107 is the XA rollback range (XA_RBBASE to XA_RBEND). The resource manager has
           // already rolled back, so prepared is cleared, the branch is destroyed and the vote is
           // rollback.
           if (100 <= xaex.errorCode && xaex.errorCode <= 107) {
              prepared = false;
              destroy();
              if( tc.isEntryEnabled() )
                 Tr.exit(tc, "prepare returns: VoteRollback");
              return Vote.VoteRollback;
           }
        }
     }

     // XA_OK leaves the branch live, waiting for commit or rollback.
     if ( xaVote == XAResource.XA_OK       ) {
        if (tc.isEntryEnabled())
            Tr.exit(tc, "prepare returns: VoteCommit");
        return Vote.VoteCommit;
     }
     else if ( xaVote == XAResource.XA_RDONLY ) {
        // A read-only branch has nothing to commit or roll back, so it is destroyed at once.
        destroy();
        if (tc.isEntryEnabled())
            Tr.exit(tc, "prepare returns: VoteReadOnly");
        return Vote.VoteReadOnly;
     }
     else
     {
        if (tc.isEntryEnabled())
            Tr.exit(tc, "prepare returns: Rollback");
        throw new TRANSACTION_ROLLEDBACK("Resource marked rolled back");
     }
   }

   public final synchronized void rollback()
     throws HeuristicCommit,
            HeuristicMixed,
            HeuristicHazard,
            SystemException
   {
     if( tc.isEntryEnabled() )
     {
        final Object[] args = { xaRes, xid, printState(state), new Boolean(ready) };
        Tr.entry(tc, "rollback", args);
     }

     if (!ready)
     {
        destroy();
        if (tc.isEntryEnabled()) {
           Tr.exit(tc, "rollback");
        }
        return;
     }

     if (!recovery) {
        // Only need to do this if we are not in recovery.
        completionPreinvoke(536870912);
     }

     // State 3 indicates a failed RM
     if (state == 3)
     {
        // Attempt to re-open the XAResource
        XAResource newXaRes = reconnectRM();
        // The same reconnect path as in commit; a failure propagates before any rollback is
        // attempted.
        xaRes = newXaRes;
     }

     try
     {
        xaRes.rollback( xid );
        destroy();
     }
     catch (XAException xaex)
     {
        // If the xID is not known to the resource manager, xaex.errorCode will be
        // set to XAER_NOTA. No exception needs to be thrown at the SystemException level.

        if ( xaex.errorCode == XAException.XAER_NOTA    ) {
           Tr.debug(tc, "Encountered an XA resource error during an XA rollback operation: error code: " +
                                                                XAReturnCodeHelper.convertXACode(xaex.errorCode), xaex);
          destroy()                                        ;
          return                                           ;
        }

        FFDCFilter.processException(xaex,"com.ibm.ejs.jts.jta.portable.JTAXAResourceImpl.rollback","532",this);
        Tr.uncondEvent(tc, ("Encountered an XA resource error during an XA rollback operation: error code: " +
           XAReturnCodeHelper.convertXACode(xaex.errorCode)), xaex);

        // Each heuristic outcome calls forget before reporting. XA_HEURRB matches the requested
        // outcome, so it returns normally after forget.
        if ( xaex.errorCode == XAException.XA_HEURCOM   ) { forget(); throw new HeuristicCommit() ;}
        else
        if ( xaex.errorCode == XAException.XA_HEURRB    ) { forget(); return                      ;}
        else
        if ( xaex.errorCode == XAException.XA_HEURHAZ   ) { forget(); throw new HeuristicHazard() ;}
        else
        if ( xaex.errorCode == XAException.XA_HEURMIX   ) { forget(); throw new HeuristicMixed()  ;}
        else
        if ( 100 <= xaex.errorCode && xaex.errorCode <= 107    ) {
          // A rollback-range code means the branch is already rolled back, which counts as
          // success.
          destroy()                                        ;
          return                                           ;
        }
        else if ( xaex.errorCode == XAException.XAER_RMFAIL    ) {
          Tr.warning(tc, "WTRN0070_XAER_RMFAIL_ON_ROLLBACK", xaRes);

          // Store state to indicate a failed RM
          if (prepared || recovery) {
              // For example, after prepare voted commit, an RMFAIL here sets state 3 and throws
              // TRANSIENT, and the retried rollback reconnects first. If the branch was neither
              // prepared nor in recovery, it is destroyed and rollback returns normally.
              state = 3;
              // Allow recovery system to drive retry
              throw new org.omg.CORBA.TRANSIENT("XAER_RMFAIL");
          }
          // If we didn't prepare and are not in recovery then just forget about the operation.
          if (tc.isEventEnabled())
              Tr.event(tc, "Completing resource following XAER_RMFAIL on xa_rollback.");
          destroy();
          return;
        }
        else {
          Tr.warning(tc, "WTRN0083_UNEXPECTED_XA_ERROR_ON_ROLLBACK " + XAReturnCodeHelper.convertXACode(xaex.errorCode));
          // Can not handle the XA error coming from RM. should
          // destroy the resources any way and throw an exception.
          destroy()                                       ;
          throw new INTERNAL("Encountered an XA rollback error: " + XAReturnCodeHelper.convertXACode(xaex.errorCode));
        }
     }
     finally {
       if( tc.isEntryEnabled() )
     	 Tr.exit(tc, "rollback");
     }
   }

   public final void commit_subtransaction(Coordinator parent) 
     throws SystemException 
   {
      // Only a warning is logged: no XA call is made and no exception is raised.
      Tr.warning(tc, "WTRN0016_NESTED_TRANSACTION_NOT_SUPPORTED");
   }

   public final void rollback_subtransaction()
     throws SystemException
   {
      // Same as commit_subtransaction: a warning only.
      Tr.warning(tc, "WTRN0016_NESTED_TRANSACTION_NOT_SUPPORTED");
   }

   public void setXAResource(XAResource key, XARecoveryWrapper wrapper)
   {
      // key is the XAResource to drive; the wrapper is kept for any later reconnectRM.
      xaRes = key;
      this.wrapper = wrapper;
      // State 3 indicates a failed RM
      if (xaRes == null && wrapper != null)
         state = 3;
      // ready is set even when key is null; in that case, with a wrapper, state 3 makes commit and
      // rollback reconnect before their first XA call.
      ready = true;
   }

   public void setRecovery()
   {
      // There is no way to clear this flag again.
      recovery = true;
   }

   public void setRecoveryData(XARecoveryData recoveryData)
   {
     // prepare passes this to XARecoveryData.logRecoveryEntry, so it should be set before prepare.
     this.recoveryData = recoveryData;
   }

   public void setManager(XAResourceManager mgr)
   {
   	this.mgr = mgr  ;
   }

   public int getRecoveryId()
   {
      return recoveryId;
   }

   public boolean getReady()
   {
      return ready;
   }

   public boolean inRecovery()
   {
      return recovery;
   }

   public boolean getCompleted()
   {
      return completed;
   }

   public XARecoveryWrapper getWrapper()
   {
      return wrapper;
   }

   //-----------------------------------------------------------------------
   //  Listener handling methods.
   //-----------------------------------------------------------------------

   Vector resourceListeners;


   synchronized public void addXAResourceListener(XAResourceListener key)
   {
       if( tc.isEventEnabled() )
          Tr.event(tc, "addResourceListener", this);
       // The list is created on first use. Duplicates are not filtered, so a listener added twice
       // is notified twice.
       if (resourceListeners == null)
           resourceListeners = new Vector();
       resourceListeners.addElement(key);
   }


   /**
    * Terminal cleanup shared by most completion paths. The completed flag makes it run at most
    * once per instance, so overlapping paths such as forget after a heuristic outcome do nothing
    * extra.
    */
   public final void destroy() {
      if( tc.isEntryEnabled() )
      {
         final Object[] args = { xaRes, xid };
   	     Tr.entry(tc, "destroy", args);
      }

      if (!completed) {
          // Listeners hear of completion before the xid is deregistered from the manager.
          if (recovery) {
              recoveryCompleted();
          }
         mgr.destroy(xid) ;
         // factory is non-null only after reconnectRM obtained a resource, so the XAResource it
         // created is returned to it. A failure is only audited and cleanup continues.
         if (factory != null) {
            try {
               factory.destroyXAResource(xaRes);
            } catch (DestroyXAResourceException e) {
               FFDCFilter.processException(e,"com.ibm.ejs.jts.jta.portable.JTAXAResourceImpl.destroy","712",this);
               Tr.audit(tc, "WTRN0004_ERR_DESTROYING_XARESOURCE", e);
            }
            factory = null;
         }
         // After this, commit, rollback and forget take their not-ready path.
         ready = false;
         completed = true;
      }

      if( tc.isEntryEnabled() )
   	  	 Tr.exit(tc, "destroy");
   }


   protected void recoveryCompleted()
   {
     if( tc.isEntryEnabled() )
   	 Tr.entry(tc, "recoveryCompleted");

     // Listeners are notified in the order they were added; recoveryCompleted is reached only from
     // destroy while the recovery flag is set.
     if (resourceListeners != null) {
       for (int i = 0; i < resourceListeners.size(); i++)
          ((XAResourceListener)resourceListeners.elementAt(i)).recoveryCompleted();
     }

     if( tc.isEntryEnabled() )
        Tr.exit(tc, "recoveryCompleted");
   }

   protected XAResource reconnectRM() throws SystemException {
     if( tc.isEntryEnabled() )
     {
        Tr.entry(tc, "reconnectRM", xaRes);
     }

     // null is returned when there is no wrapper or the factory class name is null or empty, and
     // callers store that result into xaRes.
     XAResource newXaRes = null;
     String xaFactoryClassName = null;
     XAResourceInfo info = null;
     if (wrapper != null) {
        xaFactoryClassName = wrapper.getXAResourceFactoryClassName();
        info = wrapper.getXAResourceInfo();
     }
     XAResourceFactory new_factory = null;
     try {
        if (xaFactoryClassName != null && !xaFactoryClassName.equals("")) {
           try {
              // first get the factory
              Class c = Class.forName(xaFactoryClassName);
              new_factory = (XAResourceFactory)c.newInstance();

              // now get the XAResource
              newXaRes = new_factory.getXAResource(info);
           }
           catch (XAResourceNotAvailableException exc) {
              FFDCFilter.processException(exc,"com.ibm.ejs.jts.jta.portable.JTAXAResourceImpl.reconnectRM","820",this);
              if (tc.isEventEnabled())
                 Tr.event(tc, "Still unable to reconnect to RM", exc);
              // Since we just failed to reconnect, throw a TRANSIENT exception to make
              // sure that we just try again later.
              throw new TRANSIENT("Still unable to reconnect to RM");
           }
           catch (Exception exc) {
              FFDCFilter.processException(exc,"com.ibm.ejs.jts.jta.portable.JTAXAResourceImpl.reconnectRM","767",this);
              if (tc.isEventEnabled())
                 Tr.event(tc, "Cannot create XAResource object", exc);
              throw new INTERNAL("Can not reconnect to RM");
           }
        }
      }
      finally {
         // This runs only when a new XAResource was obtained. xaRes still holds the old resource
         // because callers assign the result only after the return, so the previous factory's
         // resource is destroyed here. On the first reconnect factory is null and the old xaRes is
         // left alone.
         if (newXaRes != null) {
             if (factory != null) {
                try {
                   factory.destroyXAResource(xaRes);
                } catch (DestroyXAResourceException e) {
                   Tr.audit(tc, "WTRN0004_ERR_DESTROYING_XARESOURCE", e);
                }
             }
             factory = new_factory;
         }
      }
      if (tc.isEntryEnabled())
          Tr.exit(tc, "reconnectRM", newXaRes);
      return newXaRes;
     }

   /**
    * Returns a string representation of the object matching the following pattern:<BR>
    * package.class@identityHashCode#xid
    */
   public String toString()
   {
       // For example, with a non-null xid the result is the class name, "@", the identity hash,
       // then "#" plus xid.toString(); a null xid gives no suffix.
       String stringId = (xid == null) ? "" : 
	   (new StringBuffer("#")).append(xid.toString()).toString();

       return getClass().getName() + "@" + 
        System.identityHashCode(this) + stringId;
   }

   /**
    * Two instances wrapping equal XAResources are equal even if their xids differ. super.equals
    * decides when this xaRes is null or the other object is not a JTAXAResourceImpl.
    */
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }

      if (o instanceof JTAXAResourceImpl && xaRes != null ) {
         return xaRes.equals(((JTAXAResourceImpl) o).xaRes);
      }
      return super.equals(o);
   }
}
