package com.ibm.ejs.jts.jta;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.ras.TraceElement;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.transaction.xa.XAResource;

/**
 * A ResourceState enclapulates the state of a XAResource.  
 * 
 * When an XID is first registered with the XAResource, it is
 * in state XARESOURCE_NOTASSOCIATED.
 * 
 * Both get the ResourceSate instance of a XAResource and modify its state should be 
 * locked before hand and unlocked after use. 
 * */

public class ResourceState
{

    /** 
     * Indicates that the XAResource is associated with that 
     * XID before and currently disassociated with that XID.
     */
    public static final int XARESOURCE_SUSPENDED = 1;

    /**
     * Indicates that the XAResource is currently associated with that XID.
     */
    public static final int XARESOURCE_ACTIVE = 2;
    
    /**
     * Indicates that the XAResource is not and has not ever associated 
     * with that XID, or when the XAResource is currently disassociated 
     * with that XID but it has been rollbacked before.
     */
    public static final int XARESOURCE_NOTASSOCIATED = 3;
    
    
    /**
     * Indicates that calling other methods on that XAResource with 
     * the designated XID is not meaningful.
     */
    public static final int XARESOURCE_FAILED = 4;
    
    /**
     * Indicates that calling other methods on that XAResource with
     * the designated XID is meaningless.
     */
    public static final int XARESOURCE_ROLLBACKED = 5;

   
    /**
     * Map Hashtable <XID, State>.
     * keeps track of XID/state combos
     * *Protect from MT access must be done externally in this method's callers.
     */
     protected Hashtable xidState = new Hashtable();
     

     //The XAResource asocicated with this ReSourceState.
     private XAResource  xares;
     
     //The thread that holds the lock on this ResourceState.
     private Thread      owner;
     
    /**
     * Indicates if this RM instance is locked or not.
     */
     protected boolean   locked = false;

     //Set once removeResourceState has dropped this instance from xaresStates.
     private boolean     removed = false;

    /**
     * Holds all the ResourceState instance in its lifetime of current
     * transaction.
     */
     protected static Hashtable xaresStates = new Hashtable();
           
    //Trace component for ResourceState.
    private static TraceComponent tc =
        Tr.register(ResourceState.class);


    /**
     * Private ctor.
     * @param - xares, XAResource instance.
     */
    private ResourceState(XAResource xares)
	{
	    // Only createResourceStateIfNec calls this, so xaresStates never holds two instances for
	    // the same XAResource key.
	    this.xares = xares;
	}

    

    /**
     * Make sure the ResourceState associated with the input xares is 
     * a valid(event might be null)ResourceState instance, if not, create 
     * it based on the input XID, which holds the XAResource's current state.
     * in case ResourceState has just been created, the initial inmost state of
     * the XAResource is XARESOURCE_NOTASSOCIATED.
     * If input XID has already been an entry in ResourceState.xidState, do
     * nothing.
     * @param   xares - the XAResourcte instance.
     * @param   xid   - The Xid instance with which the xares is currently 
     *                  engaged.
     */
    public static synchronized void createResourceStateIfNec(XAResource xares, XID xid)
	{

	    Tr.entry(tc, "createResourceStateIfNec");
    
	    //check if exist xares.
	    ResourceState rs = (ResourceState)xaresStates.get(xares);
	    
	    // The lookup and the put both run under the class lock, so two threads registering the
	    // same xares at once still end up sharing one instance.
	    if(rs == null){
		Tr.event(tc, "create a XAResource::ResourceState entry.");
		rs = new ResourceState(xares);
		xaresStates.put(xares, rs);
	    }
	    
	    //check if exist Xid.
	    int state = rs.getState(xid);
	    // getState returns -1 only for an unregistered xid. An xid that is already known keeps its
	    // current state, so calling this again never resets it to NOTASSOCIATED.
	    if(state == -1){
		Tr.event(tc, "create a XID::State entry.");
		rs.xidState.put(xid, new Integer(XARESOURCE_NOTASSOCIATED));
		if(((TraceElement)tc).isDebugEnabled())
		    Tr.debug(tc, "Number of xids: " + rs.xidState.size());
	    }

	    if(((TraceElement)tc).isDebugEnabled())
		Tr.debug(tc, "xaresStates size is: " + xaresStates.size());

	    Tr.exit(tc, "createResourceStateIfNec");
	}

    
    /**
     * Get a ResourceState instance with tha input XAResource.
     * user of this retionship must call lock/unlock methods otherwise
     * the userd copy of ResourceState is obsolete.
     * @param   xares, XAResource instance.
     * @return corresponding ResourceState. null if xaresStates doesn't have 
     *         an entery for the input xares.
     */
    public static synchronized ResourceState getResourceState(XAResource xares)
	{
	    Tr.entry(tc, "getResourceState");
	    
	    ResourceState rs = (ResourceState)xaresStates.get(xares);
	    Tr.debug(tc, "ResourceState: ", rs);

	    Tr.exit(tc, "getResourceState");
	    return rs;
	}


    /**
     * Set a thread lock on the ResourceState so that nothing else can modify
     * its states.
     * It shall only softly check if it is locked by some one else, once a re-lock
     * from the same thread occurs, the second lock does nothing.
     * @param xares the XAResource who knows the corresponding ReSourceState.
     * @return true if lock and owner are set successfully.
     *         false if no ResourceState associated with the xares.
     */
    //Caution: A source code refactoring should make sure: A ResourceState instance
    //         would not got deleted before a lock.
    public static boolean lock(XAResource xares)
	{
	    Tr.entry(tc, "lock");

	    // The class lock is held only for this lookup. The wait below holds just this instance's
	    // monitor, so other resources and the static table stay usable meanwhile.
	    ResourceState rs = getResourceState(xares);
	    if(rs == null){
		Tr.debug(tc, "no ResourceState to lock.");
		Tr.exit(tc, "lock");
		return false;
	    }
	    
	    synchronized(rs){
		// Re-entry by the owner thread is not counted, so a single unlock releases any number of
		// nested lock calls.
		while(rs.locked && !rs.removed && (!rs.owner.equals(Thread.currentThread()))){
		    try{
			// An interrupt is caught and the loop tests again, so lock returns only once this
			// thread holds the lock.
			rs.wait();
		    }catch(InterruptedException e){/*discarded*/}
		}
		if(rs.removed){
		    Tr.debug(tc, "no ResourceState to lock.");
		    Tr.exit(tc, "lock");
		    return false;
		}
		
		rs.locked = true;
		rs.owner = Thread.currentThread();

		Tr.debug(tc, "lock on ResouceState: ", rs);
	    }
	    
	    Tr.exit(tc, "lock");
	    return true;
	}
       

    /**
     * unlock a thread locked ResourceState object.
     * @param xares the XAResource who knows the corresponding ReSourceState.
     * @return true if unlock successfully.
     */
    public static boolean unlock(XAResource xares)
	{
	    Tr.entry(tc, "unlock");

	    ResourceState rs = getResourceState(xares);
	    if(rs == null){
		Tr.debug(tc, "no ResourceState to unlock.");
		Tr.exit(tc, "unlock");
		return false;
	    }
	    
	    synchronized(rs){
		// Every waiter wakes and re-tests its loop condition, so only one of them takes the lock.
		// No owner check is made here.
		if(rs.locked)
		    rs.notifyAll();
		rs.locked = false;
		
		Tr.debug(tc, "unlock on ResouceState: ", rs);
	    }
	    
	    Tr.exit(tc, "unlock");
	    return true;
	}
    

    /**
     * Remove an entry from classic class ResourceState's xaresStates Hashtable.
     * @param key xares, XAResource instance.
     */
    public static void removeResourceState(XAResource xares)
	{

	    Tr.entry(tc, "removeResourceState");

	    ResourceState rs = getResourceState(xares);
	    if(rs == null){
		Tr.event(tc, "No ResourceState to remove.");
		Tr.exit(tc, "removeResourceState");
		return;
	    }
	    
	    synchronized(rs){
		// The wait ignores the owner, so the caller must not hold the lock on this resource when
		// it calls this method.
		while(rs.locked && !rs.removed){
		    try{
			rs.wait();
		    }catch(InterruptedException e){/*discarded*/}
		}
		// The detached instance is left marked locked. After removal, lock and unlock look up by
		// xares, get null and return false; a lock already holding the instance also returns false.
		rs.locked = true;
		Tr.debug(tc, "lock on ResouceState: ", rs);
		
		synchronized(ResourceState.class){
		    if(xaresStates.get(xares) == rs)
			xaresStates.remove(xares);
		}
		rs.removed = true;
		rs.notifyAll();
		Tr.debug(tc, "remove a XAResource::ResourceState entry");
	    }
	    
	    Tr.exit(tc, "removeResourceState");
	}


    /**
     * Check if the resource is in the appropriate state so it can be associated
     * with the XID passed in to this ResourceState.
     * @param   xid, the XID which the ResourceState.xares wants to associate.
     * @return true if resource state is ready for associate with input XID;
     *         false otherwise.
     */
    public synchronized boolean chkResourceStateBeforeStart(XID xid)
	{

	    int    state = -1;
	    
	    //State of the XID associated with the XAResource.
	    Integer ret = (Integer)this.xidState.get(xid);
	    // An xid never registered through createResourceStateIfNec cannot be started.
	    if(ret == null)
		return false;
		
	    //Go through each Xid's state.
	    Enumeration data = this.xidState.elements();
	    
	    //record active XID counts.
	    int       xidCnt = 0;
	    
	    // ACTIVE entries are counted across every xid of this resource, the target xid included.
	    while(data.hasMoreElements()){
		state = ((Integer)data.nextElement()).intValue();
		if(state == XARESOURCE_ACTIVE)
		    xidCnt ++;
	    }

	    //Check state matrix.
	    //zero means it is okay for the resource to be on any XID:
	    if(xidCnt == 0){ //00
		return true;
	    }//one means the target XID must have state active:
	    else if(xidCnt == 1){ //01
		// Example: with {A: ACTIVE, B: SUSPENDED}, a start on A returns true and a start on B
		// returns false.
		if(ret.intValue() == XARESOURCE_ACTIVE){
		    return true;
		}else{
		    return false;
		}
	    }//more than one means it is not proper to start.
	    else{ //10
		// Two or more ACTIVE xids refuse a start on any xid.
		return false;
	    }	
	}


    /**
     * Get the state of the resource associated with the specified
     * transaction branch.
     * *Protection from MT access must be handled by users.
     */
    public int getState(XID xid)
	{
	    Tr.entry(tc, "getState");
	    
	    Integer ret = null;
	    
	    //State of the XID associated with the XAResource.
	    ret = (Integer)this.xidState.get(xid);
	    if(ret == null){
		Tr.exit(tc, "getState return: -1");
		// -1 lies outside the state constants 1 to 5 and marks an unregistered xid.
		return -1;
	    }
	    
	    Tr.exit(tc, "getState return: ", Util.printState(ret.intValue()));
	    return ret.intValue();
	}


    /**
     * Update the state for the XID.
     * If xid is not included in the resource, throw a
     * IllegalStateException.
     * synchronized is for MT.
     * @param   xid, the instance of XID you want to modify its state.
     * @param   newState, the new state.
     * @throws  IllegalStateException, if xid is *not* included in
     *                 the xaresource.
     */
    public synchronized void updateState(XID xid, int newState)
	throws IllegalStateException
	{

	    Tr.entry(tc, "updateState");
	    
	    //State of the XID associated with the XAResource.
	    if((Integer)this.xidState.get(xid) == null){
		Tr.exit(tc, "updateState");
		throw new IllegalStateException();
	    }
	    
	    //modify
	    this.xidState.put(xid, new Integer(newState));
	    Tr.event(tc, "update state to: ", Util.printState(newState));

	    Tr.exit(tc, "updateState");
	    return;
	}

    /**
     * Remove the state and the XID of this resource.
     * if XID does not have a state, does nothing.
     * If no XID is left afterwards, the entry of the xares is removed
     * from xaresStates as well.
     * synchronized is for MT.
     * @param   xid, the instance of XID whose state is to be removed.
     */
    public synchronized void removeState(XID xid)
	{
	    Tr.entry(tc, "removeState");

	    //State of the XID associated with the XAResource.
	    if((Integer)this.xidState.get(xid) == null){
		Tr.exit(tc, "removeState");
		Tr.debug(tc, "No state associated with XID:", xid);
		return;
	    }
	    
	    //modify
	    this.xidState.remove(xid);
	    // Once the last xid is gone, the whole xares entry is dropped. The class lock is taken
	    // for the check and removal.
	    synchronized(ResourceState.class){
		if(this.xidState.size() == 0 && ResourceState.xaresStates.get(xares) == this){
		    Tr.debug(tc, "remove a XAResource::ResourceState entry");
		    ResourceState.xaresStates.remove(xares);
		}
	    }
		
	    Tr.exit(tc, "removeState");
	    return;
	}
}
