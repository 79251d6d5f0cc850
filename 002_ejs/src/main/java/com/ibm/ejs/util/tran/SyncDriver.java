/*
 * Forwards a CosTransactions coordinator's completion callbacks to a list of TxSync participants.
 * Participants are added with addParticipant and kept in insertion order in one Vector that both
 * callbacks walk by index. before_completion makes two passes, first calling beforeCompletion on
 * each participant and then beforeCompletionFinally on each, and any exception ends the passes and
 * marks the coordinator's transaction rollback-only. after_completion turns the final status into
 * a committed flag and hands it, with the coordinator, to every participant in turn.
 */
package com.ibm.ejs.util.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Vector;

import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorOperations;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions._SynchronizationImplBase;

/**
 * A synchronization registered with a transaction coordinator that
 * forwards the completion callbacks to its TxSync participants.
 */
public class SyncDriver
	extends _SynchronizationImplBase
{
    private static final TraceComponent tc =
	Tr.register(SyncDriver.class);

  /**
   * Holds TxSync entries in the order addParticipant received them; both callbacks cast each
   * element to TxSync.
   */
  private Vector participants;
  private Coordinator coord;
  SyncDriver(Coordinator coord)
  {
    Tr.entry(tc, "<init>");
    this.coord = coord;
    participants = new Vector(10);
    Tr.exit(tc, "<init>");
  }
  public void addParticipant (TxSync ts)
  {
    Tr.entry( tc, "addParticipant", ts);
    participants.addElement(ts);
    Tr.exit(tc, "addParticipant");
  }
  /**
   * Calls beforeCompletion on every participant, then beforeCompletionFinally
   * on every participant. If any call fails, the transaction is marked
   * rollback only.
   */
       public void before_completion()
       {
	  Tr.entry(tc, "before_completion");

          int i = 0;
          try {
	      for (i=0; i < participants.size(); i++) {
		TxSync ts = ((TxSync) (participants.elementAt(i)));
		ts.beforeCompletion();
	      }

              // The second pass starts only after every beforeCompletion returned, so one failure
              // in the first loop means no participant gets beforeCompletionFinally.
              for (int j=0; j < participants.size(); j++) {
                TxSync ts = ((TxSync) (participants.elementAt(j)));
                ts.beforeCompletionFinally();
	      }
	 }
          catch(Exception ex)
          {
		Tr.event(tc, "before_completion failed: ", ex);
		Tr.event(tc, "Marking for rollback, transaction: ", ((CoordinatorOperations)coord).get_transaction_name() );

		// A failing rollback_only is caught and only logged as a warning, so the exception is not
		// thrown out of before_completion.
		try
		{
		    ((CoordinatorOperations)coord).rollback_only();
		}
		catch(Exception exc )
		{
		    // The rollback_only call should always succeed.
		    Tr.warning(tc, "rollback_only failed for transaction: {0} {1}", 
				new Object[] {((CoordinatorOperations)coord).get_transaction_name(), exc });
		}


	  }
	  Tr.exit(tc, "before_completion");
       }

       public void after_completion(Status st)
       {
	  // The status string from print is built only when entry tracing is enabled.
	  if (tc.isEntryEnabled()) Tr.entry(tc, "after_completion: ", print(st));

	  boolean committed = false;

	  // Only StatusCommitted gives true; any other status, such as StatusRolledBack or
	  // StatusUnknown, reaches participants as committed=false.
	  if (st == Status.StatusCommitted)
	      committed=true;

	  for (int i = 0; i < participants.size(); i++) {

	      TxSync ts = ((TxSync) (participants.elementAt(i)));
		try {
		    ts.afterCompletion(committed, coord);
		}	
		catch(Throwable ex)
		{
		    // Let's prevent one bad handler from knocking down everyone else
		    Tr.event(tc, "afterCompletion failed", new Object[] {ts, ex});
		}

	  }
	  Tr.exit(tc, "after_completion");
   }

   public Coordinator getCoord() {
	return coord;
   }

   // Here to give a pretty printed status string.
   private String print(Status st)
   {
      // Statuses are compared by identity with the Status constants; a status matching none yields
      // the fallback string.
      if (st == Status.StatusUnknown)        return "Status.StatusUnknown"; 
      if (st == Status.StatusMarkedRollback) return "Status.StatusMarkedRollback"; 
      if (st == Status.StatusActive)         return "Status.StatusActive"; 
      if (st == Status.StatusPrepared)       return "Status.StatusPrepared"; 
      if (st == Status.StatusNoTransaction)  return "Status.StatusNoTransaction"; 
      if (st == Status.StatusPreparing)      return "Status.StatusPreparing"; 
      if (st == Status.StatusCommitting)     return "Status.StatusCommitting"; 
      if (st == Status.StatusCommitted)      return "Status.StatusCommitted"; 
      if (st == Status.StatusRollingBack)    return "Status.StatusRollingBack"; 
      if (st == Status.StatusRolledBack)     return "Status.StatusRolledBack"; 
      if (st == Status.StatusUnknown)        return "Status.StatusUnknown"; 
      return "ERROR! UNKNOWN STATUS";
   }
}
