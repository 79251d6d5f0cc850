package com.ibm.ejs.util.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.FastHashtable;

import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.ControlOperations;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorOperations;
import org.omg.CosTransactions.Current;
import org.omg.CosTransactions.CurrentOperations;

/**
 * A SyncDriverFactory will create a unique SyncDriver for every
 * transaction that is created.  
 *
 */
public class SyncDriverFactory implements TxSync {  
    private static final TraceComponent tc =
	Tr.register(SyncDriverFactory.class);


    private Current txService;
    /**
     * The map is keyed by Coordinator. An entry is removed when that transaction completes through
     * afterCompletion.
     */
    private FastHashtable syncDrivers;

    /**
     * 
     * Maintains the SyncDrivers of the transactions obtained through
     * the given transaction service.
     **/ 

    public SyncDriverFactory(Current txService)
    {
	this.txService = txService;
	syncDrivers = new FastHashtable(255);
    }

    /**
     * Create a SyncDriver.
     */
     public SyncDriver create(Coordinator coord)
	    throws SyncDriverCreationFailure
     {

	SyncDriver sd = null;

	/*
	 * The lock for "coord" serializes the lookup, creation and
	 * registration so that each transaction gets a single SyncDriver.
	 */
	 synchronized ( syncDrivers.getLock( coord ) )
	 {

	     sd = (SyncDriver) syncDrivers.get(coord);

	     if (sd == null) {

	         sd = new SyncDriver(coord);

		 // The factory joins as a participant so that its afterCompletion removes this entry when
		 // the transaction ends.
		 sd.addParticipant(this);

	         try {
		    ((CoordinatorOperations) coord).register_synchronization(sd);
		    Tr.event(tc, "Registered synchronization driver", sd);
	         }
    	         catch(Exception ex)
	         {
	 	    Tr.event(tc, "Failed to register synchronization", ex);
	 	    throw new SyncDriverCreationFailure(ex);
	         }
	
	         syncDrivers.put(coord, sd);
	     }
	}
        return sd;
    }

    /**
     * Create a SyncDriver.
     */
     public SyncDriver create()
	    throws SyncDriverCreationFailure
     {
	Control control = null;
	Coordinator coord = null;

	try {
	    control = ((CurrentOperations) txService).get_control();
	    coord = ((ControlOperations) control).get_coordinator();
	} 
	catch(Exception ex)
	{
	    throw new SyncDriverCreationFailure(ex);
	}

	return create(coord);
    }

    public void beforeCompletion() {}
    public void beforeCompletionFinally() throws Exception {}

    public void afterCompletion(boolean committed, Object tx)  {
	// tx is the coordinator passed in by SyncDriver.after_completion, which is the same key used
	// by put.
	Object removed = syncDrivers.remove(tx);

	if (removed == null)
	    Tr.event(tc, "Unknown transaction completed", tx);

    }
}
