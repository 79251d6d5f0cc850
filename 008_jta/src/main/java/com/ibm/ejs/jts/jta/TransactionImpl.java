/*
 * Adapts a CORBA transaction coordinator and control pair to the JTA Transaction interface. Commit
 * and rollback go through the control's terminator. Status reads go to the coordinator and are
 * translated through a shared static map. Enlistment wraps each XAResource as a
 * coordinator-registered resource with its own branch qualifier. Two-phase resources are tracked
 * both in a per-transaction table keyed by the XAResource and in a list whose associations suspend
 * ends and resume restarts, while one-phase resources are wrapped and registered without being
 * tracked. Registered JTA synchronizations are relayed through the before_completion and
 * after_completion callbacks, and the latter also removes the transaction from JTSXA.
 */
package com.ibm.ejs.jts.jta;

import com.ibm.ejs.jts.jta.factory.XAResourceInfo;
import com.ibm.ejs.jts.jta.onephase.OnePhaseResourceImpl;
import com.ibm.ejs.jts.jta.onephase.OnePhaseXAResource;
import com.ibm.ejs.jts.jta.portable.JTAXAResource;
import com.ibm.ejs.jts.jts.CoordinatorImpl;
import com.ibm.ejs.jts.jts.Jts;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;

import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.ControlOperations;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorOperations;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions._SynchronizationImplBase;

import static javax.transaction.Status.STATUS_ACTIVE;
import static javax.transaction.Status.STATUS_COMMITTED;
import static javax.transaction.Status.STATUS_COMMITTING;
import static javax.transaction.Status.STATUS_MARKED_ROLLBACK;
import static javax.transaction.Status.STATUS_NO_TRANSACTION;
import static javax.transaction.Status.STATUS_PREPARED;
import static javax.transaction.Status.STATUS_PREPARING;
import static javax.transaction.Status.STATUS_ROLLEDBACK;
import static javax.transaction.Status.STATUS_ROLLING_BACK;
import static javax.transaction.Status.STATUS_UNKNOWN;

/**
 * Being a CORBA Synchronization servant as well as a JTA Transaction lets one object take the
 * before_completion and after_completion callbacks and pass them on to the JTA synchronizations
 * held in participants.
 */
public class TransactionImpl extends _SynchronizationImplBase 
    implements javax.transaction.Transaction
{
    /**
     * Used for status, resource registration, rollback_only and identity; its hashCode is captured
     * once and becomes this object's hashCode.
     */
    private Coordinator coord = null;
    /**
     * Only the terminator is taken from it, by commit and rollback.
     */
    private Control control = null;
    /**
     * Created lazily by the first two-phase enlist; maps each XAResource to its XARminst so a
     * repeat enlist reuses the same XID and a delist can find the resource.
     */
    private Hashtable xarminfo = null;
    /**
     * Starts at 0 and grows by one for each new two-phase resource, e.g. the first resource gets 0
     * and the second gets 1; a repeat enlist of a known resource does not advance it.
     */
    private int bqualIndex; /* index into bqual for unique values each call to enlist */
    /**
     * XARminst objects whose associations suspend ends and resume restarts; a TMSUCCESS delist
     * removes an entry, other flags leave it in place.
     */
    private Vector xarmList = new Vector();
    /**
     * Synchronization objects in registration order, with duplicates by equals left out.
     */
    private Vector participants = new Vector();
    private int hashCode;
    /**
     * When false, registerSynchronization refuses every call with SystemException.
     */
    private boolean syncSupport = true;
    /**
     * Shared by all instances and filled once by the static block; translates CORBA Status values
     * into javax.transaction.Status ints.
     */
    private static Hashtable statusMap = new Hashtable(11);

    /**
     * These values equal the same-named flag constants of javax.transaction.xa.XAResource.
     */
    public static final int TMSUCCESS = 0x04000000;
    public static final int TMSUSPEND = 0x02000000;
    public static final int TMFAIL = 0x20000000;

    public static final int TMNOFLAGS = 0x0;
    public static final int TMRESUME = 0x08000000;

    private static TraceComponent tc =
	Tr.register(TransactionImpl.class);

    static {
	// A status with no entry here yields null, and the unboxing in getStatus then turns that into
	// a SystemException.
	statusMap.put(org.omg.CosTransactions.Status.StatusActive,
		      new Integer(STATUS_ACTIVE));
	statusMap.put(org.omg.CosTransactions.Status.StatusCommitted,
		      new Integer(STATUS_COMMITTED));
	statusMap.put(org.omg.CosTransactions.Status.StatusCommitting,
		      new Integer(STATUS_COMMITTING));
	statusMap.put(org.omg.CosTransactions.Status.StatusMarkedRollback,
		      new Integer(STATUS_MARKED_ROLLBACK));
	statusMap.put(org.omg.CosTransactions.Status.StatusNoTransaction,
		      new Integer(STATUS_NO_TRANSACTION));
	statusMap.put(org.omg.CosTransactions.Status.StatusPrepared,
		      new Integer(STATUS_PREPARED));
	statusMap.put(org.omg.CosTransactions.Status.StatusPreparing,
		      new Integer(STATUS_PREPARING));
	statusMap.put(org.omg.CosTransactions.Status.StatusRolledBack,
		      new Integer(STATUS_ROLLEDBACK));
	statusMap.put(org.omg.CosTransactions.Status.StatusRollingBack,
		      new Integer(STATUS_ROLLING_BACK));
	statusMap.put(org.omg.CosTransactions.Status.StatusUnknown,
		      new Integer(STATUS_UNKNOWN));
    }

    /**
     * Caches coord.hashCode() so hashCode() returns a fixed value with no remote call; a null
     * coord fails construction with NullPointerException.
     */
    public TransactionImpl(Control control, Coordinator coord) 
    {
	Tr.entry(tc, "TransactionImpl");
	this.control = control;
	this.coord = coord;	
	hashCode = coord.hashCode();
	Tr.exit(tc, "TransactionImpl");
    }    

    protected Control getControl() 
    {
	return control;
    }

    protected Coordinator getCoordinator() 
    {
	return coord;
    }

    /**
     * The status check comes first, so with no transaction this fails with IllegalStateException
     * before touching the terminator; getStatus failures surface as SystemException from outside
     * the try. Any exception not matched below, including a failure to get the terminator, becomes
     * SystemException carrying the original's text.
     */
    public void commit() 
	throws javax.transaction.RollbackException, 
	   javax.transaction.HeuristicMixedException,
	   javax.transaction.HeuristicRollbackException, 
	   java.lang.SecurityException, 
	   java.lang.IllegalStateException, 
	   javax.transaction.SystemException
    {
	final String methodName = "commit";
	Tr.entry(tc, methodName);
	org.omg.CosTransactions.Terminator term = null;

	if (getStatus() == STATUS_NO_TRANSACTION) {
	    Tr.exit(tc, methodName);
	    throw new IllegalStateException("No transaction available.");
	}
		       
	try {
	    term = ((ControlOperations) control).get_terminator();	    
	    // Passing true asks the coordinator to report heuristic outcomes, which the handlers below
	    // translate. HeuristicHazard is reported as HeuristicMixedException.
	    term.commit(true);
	}catch(org.omg.CosTransactions.Unavailable ua) {
	    Tr.exit(tc, methodName);
	    throw new IllegalStateException("Transaction Unavailable."); 
	}catch(org.omg.CosTransactions.HeuristicMixed hm) {
	    Tr.exit(tc, methodName);
	    throw new javax.transaction.HeuristicMixedException(); 
	}catch(org.omg.CosTransactions.HeuristicHazard hh) {
	    Tr.exit(tc, methodName);
	    throw new javax.transaction.HeuristicMixedException(); 
	}catch(org.omg.CORBA.TRANSACTION_ROLLEDBACK ra) {
	    Tr.exit(tc, methodName);
	    throw new javax.transaction.RollbackException(); 
	}catch(Exception e) {
	    Tr.exit(tc, methodName);
	    throw new javax.transaction.SystemException(e.toString());
	}  
	
	Tr.exit(tc, methodName);
    }


    /**
     * Full delist: ends the association and then unregisters the resource from the coordinator.
     */
    public boolean delistResource(XAResource xar, int flags) 
	throws java.lang.IllegalStateException, javax.transaction.SystemException
    {
	boolean returnValue;
	if (tc.isEntryEnabled())
	    Tr.event(tc, "delistResource");

	returnValue = internalDelistResource(xar, flags, false);
	
	if (tc.isEntryEnabled()) 
	    Tr.exit(tc, "delistResource");

	return returnValue;
    }


    /*
     * End the association of a resource without unregistering it 
     * from the coordinator.
     */
    public boolean delistOnly(XAResource xar, int flags)  
	throws java.lang.IllegalStateException, javax.transaction.SystemException
    {
	    boolean returnValue;
	    if (tc.isEntryEnabled())
		Tr.entry(tc, "delistOnly");

	    // Passing true skips both unregister steps, so the coordinator registration stays and the
	    // XARminst stays in xarminfo.
	    returnValue = internalDelistResource(xar, flags, true);
	    
	    if (tc.isEntryEnabled()) 
		Tr.exit(tc, "delistOnly");
	    
	    return returnValue;
    }    


    /* 
     * Delist a resource
     */
    private boolean internalDelistResource(XAResource xar, int flags, 
					   boolean isDelistOnly)
	throws java.lang.IllegalStateException, javax.transaction.SystemException
    {
	if (tc.isEntryEnabled())
	    Tr.entry(tc, "internalDelistResource: ", 
		   new Object [] { xar, 
				  Util.printFlag(flags), 
				  new Boolean(isDelistOnly)} );
 
	// One-phase resources are unregistered here and return before the xarminfo lookup, since they
	// are never put there. Under delistOnly a one-phase resource falls through instead and fails
	// that lookup with SystemException.
	if (!isDelistOnly && unregisterOnePhaseResource(xar, flags)) {  
	    if (tc.isEntryEnabled())  
		Tr.exit(tc, "internalDelistResource: true");  
	    return true;
	}
	
	XARminst xarminst = null;
	// xarminfo is null until the first two-phase enlist, so a delist before any enlist also ends
	// in the SystemException below.
	if (xarminfo != null) 
	    xarminst = (XARminst) xarminfo.get(xar);

	/* 
	 * If xarminst is null, this transaction does not know about this
	 * XAResource
	 */
	if (xarminst == null) {
	    Tr.error(tc, "XAResource is not known to this transaction.");
	    throw new SystemException("XAResource not known to this transaction.");
	}

	// The association is ended before unregistering, and only then is the xarminfo entry dropped;
	// an endAssociation failure stops the delist with SystemException and leaves registration and
	// mapping in place.
	endAssociation(xar, flags, xarminst);
	// unregisterTwoPhaseResource returns true or throws, so every path that gets past here returns
	// true.
	if (!isDelistOnly && 
	    unregisterTwoPhaseResource(xar, flags, xarminst)) {  
	    xarminfo.remove(xar);
	    if (tc.isEntryEnabled()) 
		Tr.exit(tc, "internalDelistResource: true");
    	    return true;
	}
	if (tc.isEntryEnabled()) 
	    Tr.exit(tc, "internalDelistResource: true");      
	return true;
    }


    /*
     * Register the resource with the JTS if not already present.
     */ 
    public boolean enlistResource(XAResource xar)
	throws javax.transaction.RollbackException, 
	   java.lang.IllegalStateException, 
	   javax.transaction.SystemException
    {
	Tr.entry(tc, "enlistResource");

	// Rolled-back states give RollbackException and finished or preparing states give
	// IllegalStateException; only ACTIVE, UNKNOWN or an unlisted value go on to enlist.
	switch (getStatus()) {

	case STATUS_MARKED_ROLLBACK:
	case STATUS_ROLLEDBACK:
	case STATUS_ROLLING_BACK:
	    Tr.event(tc, "The transaction was rolled back.");
	    Tr.exit(tc,  "enlistResource");
	    throw new RollbackException();

	case STATUS_COMMITTED:
	case STATUS_PREPARED:
	case STATUS_PREPARING:
	case STATUS_COMMITTING:
	case STATUS_NO_TRANSACTION:
	    Tr.event(tc, "The transaction is inactive or prepared.");
	    Tr.exit(tc,  "enlistResource");
	    throw new IllegalStateException();

	case STATUS_ACTIVE:
	case STATUS_UNKNOWN: 
	default:
	    break;
	}// switch
	
	// if it is a OnePhaseXAResouce, wrap and register it

	int xarToInt = System.identityHashCode(xar);
	// One-phase resources get a fresh wrapper on every call, with an XID whose global part is the
	// resource's identity hash and whose branch qualifier is empty. They are not added to xarminfo
	// or xarmList, so no association is started and suspend and resume pass them by.
	if (xar instanceof OnePhaseXAResource) {
	    
		Tr.event(tc, "enlist OnePhaseXAResource.");
		byte[] gtid = XID.intToBytes( xarToInt );
		byte[] bqual = new byte[0];
		XID xid = new XID( 122771, gtid, bqual); 
		OnePhaseResourceImpl ops_res = 
			new OnePhaseResourceImpl((OnePhaseXAResource) xar, xid, null, false);
		try {
		    ((CoordinatorOperations) coord).
			register_resource( (Resource)ops_res);
		    Tr.event(tc, "register_resource: ", 
			   new Object [] { coord, ops_res} );
		}catch (Inactive ex) {
		    Tr.error(tc, "register Resource failed: ", ex);
		    throw new SystemException("Register Resource failed.");
		}finally {
		    Tr.exit(tc, "enlistResource");
		}
		
		return true;
	}
	
	if (tc.isDebugEnabled())
	    Tr.debug(tc, "args: ", new Object [] { xar, new Integer(bqualIndex) });

	XID retXid = null;
	// An XID is built for the current bqualIndex before the lookup; a null result means the
	// coordinator has no transaction to enlist in.
	retXid = Util.getXID(coord, bqualIndex);
	if (retXid == null) {
	    Tr.exit(tc, "enlistResource");
	    throw new IllegalStateException("Null transaction.");
	}
	
	JTAXAResource jxares = null;

	if (xarminfo == null) /* no enlists occurred yet */
	    xarminfo = new Hashtable();

	XARminst xarminst =
	    (XARminst) xarminfo.get(xar); 
	// A new resource takes the current branch index and then the index advances, e.g. the first
	// two distinct resources get 0 and 1.
	if (xarminst == null) { 

	    /* do an implicit enlist */
	    
	    xarminst = new XARminst(xar, null, null);
	    xarminst.initialize(bqualIndex, true, null);
	    bqualIndex++;
	    
	    /*
	     * Add this new object to the hashtable so the Xid can be retrieved
	     * if another call to enlistResource is made for the same resource.
	     */
	    JTSXA.registerXARminst(xarminst);

	    /*
	     * Create the new JTA XA Resource
	     */
	    try {
		// The coordinator-facing resource is obtained from the XID and the XARminst's portable
		// form; unregisterTwoPhaseResource rebuilds it the same way at delist time.
		jxares = (JTAXAResource) XAServantManager.getInstance().getJTAXAResourceObject(retXid, 
				  xarminst.getPortable());  
		jxares.setXARminst(xarminst);
	    }catch (java.rmi.RemoteException ex) {
		Tr.error(tc, "Error building a JTAXAResource object {0}", new Object [] { ex });
		Tr.exit(tc, "enlistResource");
		throw new SystemException("Error building a JTAXAResource object.");
	    }
	    // The mapping is added only after the wrapper is built, so a wrapper failure leaves no
	    // xarminfo entry.
	    xarminfo.put(xar, xarminst);
	    
	    /*
	     * Register the resource with the JTS.
	     */
	    try {
		((CoordinatorOperations) coord).register_resource( 
				     (org.omg.CosTransactions.Resource) jxares);

		Tr.event(tc, "register_resource: ", 
			   new Object [] { coord, jxares} );

            }catch (Inactive ex) {
		Tr.error(tc, "register XAResource failed: ", ex);
		Tr.exit(tc, "enlistResource");
		throw new SystemException("Register XAResource failed.");
	    }
	}else { 

	    /* 
	     * We found an instance of this resource already associated 
	     * with this transaction.
	     */

	    retXid = xarminst.getXID();
	}
	
	try {
	    // Starts the association for new and known resources alike; for a known resource retXid is
	    // the XID stored at its first enlist, not the one built above.
	    xarminst.startAssociation(coord, retXid);
	}catch (javax.transaction.RollbackException rbe) {
	    Tr.event(tc, "Transaction has been rolled back.");
	    Tr.exit(tc, "enlistResource");
	    throw rbe;
	}catch (Exception ex) {
	    if (tc.isEventEnabled())
		Tr.event(tc, "Failed to start the transaction association {0}", new Object [] { ex });
	    
	    // Only a resource registered in this call has jxares set, so the undo after a failed start
	    // removes and unregisters just that one; a previously enlisted resource keeps its mapping
	    // and registration.
	    try {
		/*
		 * Unregister the resource that was successfully registered!
		 */
		if (jxares != null) {
		    xarminfo.remove(xar);
		    ((CoordinatorImpl)coord).unregister_resource((Resource) jxares);
		}
	    }catch (Inactive inactive) {
		if (tc.isEventEnabled())
		Tr.event(tc, "Failed to unregister resource after exception" +
		    "flowing startAssociation");		    
	    }	    

	    if (tc.isEntryEnabled())
		Tr.exit(tc, "enlistResource");

	    throw new SystemException("Failed to start the transaction association.");
	}
	
	// Repeated enlists of the same resource add it to xarmList only once.
	if (!xarmList.contains(xarminst))
	    xarmList.addElement(xarminst);
 
	Tr.exit(tc, "enlistResource");
	return true;
    }

    
    /* 
     * Enlist a resource and capture its name and info in the XARminst.
     */
    public boolean enlistResource( XAResource xar
				 , String resourceName
				 , XAResourceInfo info
				 )
	throws javax.transaction.RollbackException, 
	   java.lang.IllegalStateException, 
	   javax.transaction.SystemException
    {
	// Same steps as the single-argument overload, except that there is no OnePhaseXAResource
	// branch and the name and info are stored in a new XARminst; for a resource already in
	// xarminfo they are ignored.
	final String methodName = "enlistResource";
	Tr.entry(tc, methodName);
	
	switch (getStatus()) {
	    
	    case STATUS_MARKED_ROLLBACK:
	    case STATUS_ROLLEDBACK:
	    case STATUS_ROLLING_BACK:
		Tr.event(tc, "The transaction was rolled back.");
		Tr.exit(tc,  methodName);
		throw new RollbackException();

	    case STATUS_COMMITTED:
	    case STATUS_PREPARED:
	    case STATUS_PREPARING:
	    case STATUS_COMMITTING:
	    case STATUS_NO_TRANSACTION:
		Tr.event(tc, "The transaction is inactive or prepared.");
		Tr.exit(tc,  methodName);                                      
                throw new IllegalStateException();                             
	    case STATUS_ACTIVE:
	    case STATUS_UNKNOWN: 
	    default:
		break;
	}// switch
	
	if (tc.isDebugEnabled())
	    Tr.debug(tc, "args: ", new Object [] { xar, new Integer(bqualIndex) });

	XID retXid = null;
	retXid = Util.getXID(coord, bqualIndex);
	if (retXid == null) {
	    Tr.exit(tc, methodName);
	    throw new IllegalStateException("Null transaction.");
	}
	
	JTAXAResource jxares = null;

	if (xarminfo == null) /* no enlists occurred yet */
	    xarminfo = new Hashtable();

	XARminst xarminst = (XARminst) xarminfo.get(xar); 
	if (xarminst == null) { 

	    /* do an implicit enlist */
	    
	    xarminst = new XARminst(xar, resourceName, info);
	    // Both overloads share bqualIndex, so branch values stay distinct across them.
	    xarminst.initialize(bqualIndex, true, null);
	    bqualIndex++;
	    
	    /*
	     * Add this new object to the hashtable so the Xid can be retrieved
	     * if another call to enlistResource is made for the same resource.
	     */
	    JTSXA.registerXARminst(xarminst);

	    /*
	     * Create the new JTA XA Resource
	     */
	    try {
		jxares = (JTAXAResource) 
		    XAServantManager.getInstance().getJTAXAResourceObject(
			     retXid, xarminst.getPortable());
		jxares.setXARminst(xarminst);
	    }catch (java.rmi.RemoteException ex) {
		Tr.error(tc, "Error building a JTAXAResource object {0}", new Object [] { ex });
		Tr.exit(tc, methodName);
		throw new SystemException("Error building a JTAXAResource object.");
	    }
	    xarminfo.put(xar, xarminst);
	    
	    /*
	     * Register the resource with the JTS.
	     */
	    try {
		((CoordinatorOperations) coord).
		    register_resource((org.omg.CosTransactions.Resource) jxares);
		Tr.event(tc, "register_resource: ", new Object [] { coord, jxares} );
            }catch (Inactive ex) {
		Tr.error(tc, "register XAResource failed: ", ex);
		Tr.exit(tc, methodName);
		throw new SystemException("Register XAResource failed.");
	    }
	}else { 

	    /* 
	     * We found an instance of this resource already associated 
	     * with this transaction.
	     */

	    retXid = xarminst.getXID();
	}
	
	try {
	    xarminst.startAssociation(coord, retXid);
	}catch (RollbackException rbe) {
	    Tr.event(tc, "Transaction has been rolled back.");
	    Tr.exit(tc, methodName);
	    throw rbe;
	}catch (Exception ex) {
	    if (tc.isEventEnabled())
		Tr.event(tc, "Failed to start the transaction association {0}", new Object [] { ex });
	    
	    try {
		/*
		 * Unregister the resource that was successfully registered!
		 */
		if (jxares != null) {
		    xarminfo.remove(xar);
		    ((CoordinatorImpl)coord).unregister_resource((Resource) jxares);
		}
	    }catch (Inactive inactive) {
		if (tc.isEventEnabled())
		    Tr.event(tc, 
			     "Failed to unregister resource after exception" +
			     "flowing startAssociation");
	    }	    
	    if (tc.isEntryEnabled())
		Tr.exit(tc, methodName);
	    throw new SystemException("Failed to start the transaction association.");
	}
	
	if (!xarmList.contains(xarminst))
	    xarmList.addElement(xarminst);
 
	Tr.exit(tc, methodName);
	return true;
    }

    /**
     * The lookup and unboxing run inside the try, so a coordinator failure and an unmapped status
     * both come out as SystemException.
     */
    public int getStatus() 
	throws javax.transaction.SystemException
    {
	org.omg.CosTransactions.Status status = null;
	int int_stat;

	try {
	    status = ((CoordinatorOperations) coord).get_status(); 
	    int_stat = ((Integer) statusMap.get(status)).intValue();
	}catch (Exception e) {
	    Tr.exit(tc, "getStatus");
	    throw new SystemException(e.toString());
	}
	
	if (tc.isDebugEnabled())
	    Tr.debug(tc, "getStatus: " + Util.printStatus(status));

	return int_stat;
    }
  
    /**
     * The syncSupport check comes before the status check, so when support is off this throws
     * SystemException whatever the transaction state.
     */
    public void registerSynchronization(javax.transaction.Synchronization sync) 
        throws javax.transaction.RollbackException, 
               java.lang.IllegalStateException, 
               javax.transaction.SystemException
    {
	Tr.entry(tc, "registerSynchronization");

	if (!syncSupport) {
	    Tr.event(tc, "Synchronization not supported.");
	    Tr.exit(tc, "registerSynchronization");
	    throw new SystemException("Synchronization not supported.");
	}

	switch (getStatus()) {

	case STATUS_MARKED_ROLLBACK:
	case STATUS_ROLLEDBACK:
	case STATUS_ROLLING_BACK:
	    Tr.event(tc, "The transaction was rolled back.");
	    Tr.exit(tc, "registerSynchronization");
	    throw new RollbackException();

	case STATUS_COMMITTED:
	case STATUS_PREPARED:
	case STATUS_PREPARING:
	case STATUS_COMMITTING:
	case STATUS_NO_TRANSACTION:
	    Tr.event(tc, "The transaction is inactive or prepared.");
	    Tr.exit(tc, "registerSynchronization");
	    throw new IllegalStateException("The transaction is inactive or prepared.");

	case STATUS_ACTIVE:
	case STATUS_UNKNOWN: 
	default:
	    break;
	}// switch
	    
	// Duplicates by equals are dropped, so a synchronization registered twice is called once per
	// phase.
	if (!participants.contains(sync))
	    participants.addElement(sync);
	
	Tr.exit(tc, "registerSynchronization");
    }
    
  
    /**
     * Unlike commit, no exception here is mapped to RollbackException; Unavailable becomes
     * IllegalStateException and any other failure becomes SystemException.
     */
    public void rollback() 
	throws java.lang.IllegalStateException, javax.transaction.SystemException
    {
	final String methodName = "rollback";
	Tr.entry(tc, methodName);
	org.omg.CosTransactions.Terminator term = null;
	
	if (getStatus() == STATUS_NO_TRANSACTION) {
	    Tr.exit(tc, methodName);
	    throw new IllegalStateException("No transaction available.");
	}
	
	try {
	    term = ((ControlOperations) control).get_terminator();	    
	    term.rollback();
	}catch(org.omg.CosTransactions.Unavailable ua) {
	    Tr.exit(tc, methodName);
	    throw new IllegalStateException("Transaction Unavailable."); 
	} catch(Exception e) {
	    Tr.exit(tc, methodName);
	    throw new javax.transaction.SystemException(e.toString());
	} 
	
	Tr.exit(tc, methodName);
    }

    /**
     * Once the coordinator reports MARKED_ROLLBACK, later enlistResource and
     * registerSynchronization calls fail with RollbackException through their status switches.
     */
    public void setRollbackOnly() 
	throws java.lang.IllegalStateException, 
	javax.transaction.SystemException
    {
	Tr.entry(tc, "setRollbackOnly");
	if (getStatus() == STATUS_NO_TRANSACTION) {
	    Tr.exit(tc, "setRollbackOnly");		   
	    throw new IllegalStateException("No transaction available.");
	}
	
	try {
	    ((CoordinatorOperations) coord).rollback_only();
	}catch (Inactive ia) {
	    Tr.event(tc, "The transaction rollback_only operation failed.", ia);
	    Tr.exit(tc, "setRollbackOnly");
	    throw new IllegalStateException("Transaction rollback_only fail.");
	} catch(Exception e) {
	    Tr.exit(tc, "setRollbackOnly");
	    throw new SystemException(e.toString());
	}
	
	Tr.exit(tc, "setRollbackOnly");
    }

    /**
     * Calls beforeCompletion in registration order. The first exception stops the loop and later
     * synchronizations are skipped; the transaction is then marked rollback-only and a
     * RuntimeException carrying the original's text is thrown.
     */
    public void before_completion() 
    {
   	Tr.entry(tc, "before_completion");
	try{
	    for (int i=0; i < participants.size(); i++) 
	    {
		Synchronization sync = 
		    (Synchronization) participants.elementAt(i);
		
		sync.beforeCompletion();
	    }
	}catch (Exception ex) {
	    Tr.event(tc, "before_completion failed: ", ex);
	    if (tc.isDebugEnabled())
		Tr.event(tc, "Marking for rollback, transaction: ", 
			 ((CoordinatorOperations) coord).get_transaction_name());
	    // A rollback_only failure is only traced, so the original failure is still the one thrown.
	    try {
		((CoordinatorOperations) coord).rollback_only();
	    }catch (Exception exo) {
		if (tc.isDebugEnabled())
		    Tr.event(tc, "rollback_only failed for transaction: {0} {1}", 
			     new Object [] { ((CoordinatorOperations) coord).get_transaction_name(), exo } );
	    }

	    throw new RuntimeException(ex.toString());
	}
	Tr.exit(tc, "before_completion");
    }
    
    public void after_completion(org.omg.CosTransactions.Status stat) 
    {
	// The status is translated once, before any call, so every synchronization gets the same JTA
	// int.
	int int_stat = ((Integer) statusMap.get(stat)).intValue();

	Tr.entry(tc, "after_completion");
	for (int i=0; i < participants.size(); i++) {
	    Synchronization sync = 
	    (Synchronization) participants.elementAt(i);	 

	    // Each callback is isolated: a Throwable from one is traced and the rest still run.
	    try {
		sync.afterCompletion(int_stat);
	    }catch (Throwable ex){
		Tr.event(tc, "afterCompletion failed: ", ex);
	    }
	}
	// The coordinator is removed from JTSXA only after all synchronizations have run.
	cleanup();
	Tr.exit(tc, "after_completion");
    }

    public void cleanup() 
    {
	Tr.entry(tc, "cleanup");
	JTSXA.removeTransaction(coord);
	Tr.exit(tc, "cleanup");
    }
  
    public void setSyncSupport(boolean supported) 
    {
	syncSupport = supported;
    }

    /**
     * Restarts each tracked association with its stored XID in list order; the first failure
     * throws SystemException, leaving earlier entries resumed and later ones not.
     */
    protected void resume()
	throws javax.transaction.SystemException
    {
	Tr.entry(tc, "resume");
	for (int i=0; i < xarmList.size(); i++) {
	    StaticResource xarminst = (StaticResource) xarmList.elementAt(i);
	    
	    XID xid = xarminst.getXID(); 

	    try {
		xarminst.startAssociation(coord, xid);
	    }catch (Exception ex) {
		Tr.event(tc, "Failed to start the transaction association {0}", new Object [] { ex });
		Tr.exit(tc, "resume");
		throw new javax.transaction.SystemException("Failed to start the transaction association.");
	    }
	}
	Tr.exit(tc, "resume");
    }

    /**
     * Ends every tracked association with TMSUSPEND without removing entries from xarmList, so
     * resume can restart them; the first failure throws and later entries stay associated.
     */
    protected void suspend()
	throws javax.transaction.SystemException
    {
	Tr.entry(tc, "suspend");
	for (int i=0; i < xarmList.size(); i++) {
	    StaticResource xarminst = (StaticResource) xarmList.elementAt(i);
	    
	    try {
		xarminst.endAssociation(TMSUSPEND);
	    }catch (Exception ex) {
		Tr.exit(tc, "suspend");
		throw new javax.transaction.SystemException("Exception caught during endassociation.");
	    }
	}
	Tr.exit(tc, "suspend");
    }


    /**
     * Two instances are equal when their coordinators report the same transaction, so separate
     * wrappers of one transaction compare equal.
     */
    public boolean equals(Object obj) 
    {
	if (this == obj) 
	    return true;  
	else if (obj instanceof TransactionImpl) {
	    Coordinator c = ((TransactionImpl) obj).getCoordinator();
	    return ((CoordinatorOperations) coord).is_same_transaction(c);
	}
	return false;
    }

    /**
     * Returns the coordinator hash captured in the constructor.
     */
    public int hashCode() 
    {
	return hashCode;
    }

    /*
     * Attempt to find the Resource in the list of One-phase resource.
     */
    private boolean unregisterOnePhaseResource(XAResource xar, int flags) 
	throws IllegalStateException, SystemException 
    {
	if (tc.isDebugEnabled())
	    Tr.entry(tc, "unregisterOnePhaseResource", new Object [] { coord, xar } );

	// Returning false sends any other resource on to the two-phase path in internalDelistResource.
	if (!(xar instanceof OnePhaseXAResource)) {
	    return false;
	}

	try {
	    /*
	     * Create a OnePhaseResourceImpl.
	     */
	    XID xidDummy = new XID(122771, 
				   XID.intToBytes(System.identityHashCode(xar)), 
				   new byte[0]);

	    // Since the enlist-time wrapper was not kept, a new one is built with the same XID shape
	    // enlistResource used: identity hash as the global part and an empty branch qualifier.
	    Resource ops_res = 
		new OnePhaseResourceImpl((OnePhaseXAResource) xar, xidDummy, null, false);

	    /*
	     * Delist the resource from the coordinator.
	     */
	    ((Jts.UnregisterResource)coord).unregister_resource(ops_res);
	}catch (Inactive eia) {
	    // Inactive from the coordinator becomes IllegalStateException; anything else, including a
	    // failed cast of coord, becomes SystemException.
	    Tr.error(tc, "Unregister resource failed: ", new Object[] {coord, eia} );
	    throw new java.lang.IllegalStateException("Transaction Inactive."); 
	}catch (Exception ex) {
	    Tr.error(tc, "Unexpected error: ", ex);
	    throw new SystemException(ex.getMessage());
	}
	
	if (tc.isDebugEnabled())
	    Tr.exit(tc, "unregisterOnePhaseResource");

	return true;
    }


    /*
     * Attempt to find the Resource in the list of Two-phase resource.
     */  
    private boolean unregisterTwoPhaseResource(XAResource xar, int flags, 
					       XARminst xarminst) 
	throws java.lang.IllegalStateException, javax.transaction.SystemException
    {
	if (tc.isDebugEnabled())
	    Tr.entry(tc, "unregisterTwoPhaseResource", new Object [] { coord, xar } );

	try {
	    // A null stored XID throws IllegalStateException, which the generic catch below then turns
	    // into SystemException.
	    XID retXid = xarminst.getXID();
	    if (retXid == null) {
		Tr.event(tc, "Null xid");
		throw new java.lang.IllegalStateException("Null transaction."); 
	    }

	    /*
	     * We need to re-build the JTAXAResource as the same object 
	     * that was used to enlist when enlistment occured.
	     */	
	    JTAXAResource jtaXar = (JTAXAResource) 
		XAServantManager.getInstance().getJTAXAResourceObject(
			 retXid, xarminst.getPortable());
	    // The XARminst is set again so the rebuilt object matches the enlisted one before it is
	    // passed to unregister_resource.
	    jtaXar.setXARminst(xarminst);
	    
	    /*
	     * Delist the resource from the coordinator.
	     */
	    ((Jts.UnregisterResource)coord).unregister_resource((Resource) jtaXar);
	}catch (RemoteException e) {
	    Tr.error(tc, "Error building JTAXAResource object {0}", new Object [] { e });
	    throw new SystemException(e.getMessage());
	}catch (Inactive eia) {
	    Tr.error(tc, "Unregister resource failed: ", new Object[] {coord, eia} );
	    throw new java.lang.IllegalStateException("Transaction Inactive"); 
	}catch (Exception e) {
	    Tr.error(tc, "Unexpected Error: ", e);
	    e.printStackTrace();
	    throw new SystemException(e.getMessage());
	}

	if (tc.isDebugEnabled())
	    Tr.exit(tc, "unregisterTwoPhaseResource");       
	return true;
    }    


    /*
     * Call endAssociation using the xarminst
     */
    private void endAssociation(XAResource xar, int flags, XARminst xarminst) 
	throws SystemException
    {
	if (tc.isDebugEnabled())
	    Tr.entry(tc, "endAssociation");

	try {
	    // flags is passed through unchanged. Any failure becomes a SystemException carrying only
	    // the message.
	    xarminst.endAssociation(flags);
	}catch (Exception ae) {
	    // Only the message is kept; the original exception's type and stack trace are dropped.
	    throw new SystemException(ae.getMessage());
	}
	
	/*
	 * If this is a SUCCESS delist, prune the list of resources.
	 */
	if (flags == TMSUCCESS) {
	    // Only TMSUCCESS removes the entry; after TMSUSPEND or TMFAIL it stays in xarmList, so a
	    // later resume restarts it.
	    xarmList.removeElement(xarminst);
	}

	if (tc.isDebugEnabled())
	    Tr.exit(tc, "endAssociation");
    }

}
