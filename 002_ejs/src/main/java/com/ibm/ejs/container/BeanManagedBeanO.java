package com.ibm.ejs.container;

import com.ibm.ejs.EJSException;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EnterpriseBean;

public class BeanManagedBeanO extends EntityBeanO 
{
    private static final TraceComponent tc = Tr.register(BeanManagedBeanO.class);

    public BeanManagedBeanO(EJSContainer container,
			       EnterpriseBean entityBean, EJSHome home)
    throws java.rmi.RemoteException 
    {
	super(container, entityBean, home);
    }

    //-----------------------------------------------------------------------
    // Begin EnterpriseBean access methods.
    //-----------------------------------------------------------------------

    public EnterpriseBean getEnterpriseBean() 
	throws java.rmi.RemoteException 
    {
	// Only POOLED or IN_FINDER (the state preFind sets) may get the bean; any other state throws,
	// naming POOLED as expected.
	if ((state != POOLED) && (state != IN_FINDER))
	    throw new InvalidBeanOStateException(stateStrs[state], 
		    stateStrs[POOLED]);
	
	return entityBean;
    }
    
    //-----------------------------------------------------------------------
    // End EnterpriseBean access methods.
    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    // Begin life cycle methods.
    //-----------------------------------------------------------------------
    public synchronized void postCreate()
	throws CreateException, java.rmi.RemoteException
    {  
	lockStrategy.lock(container, beanId, 1);
	// A new bean is marked dirty so the next store() calls ejbStore even if nothing changed after
	// creation.
	dirty = true;
	setState(POOLED, CREATING);
    }
    
    public final void store() throws java.rmi.RemoteException 
    { 
	if (!dirty) return; // no action required if bean not modified

	// The state is STORING only while ejbStore runs and returns to ACTIVE afterwards.
	setState(ACTIVE, STORING);
	try {
	    entityBean.ejbStore(); // store bean
	} catch (java.rmi.RemoteException | RuntimeException ex) {
	    // On failure the bean is destroyed and the exception rethrown; dirty stays true and the
	    // state is not set back to ACTIVE.
	    destroy();
	    throw ex;
	}
	if (beanPerfData != null) beanPerfData.beanStored();

	dirty = false; // bean is no longer dirty after store
	setState(STORING, ACTIVE);
    }

    public void preFind() throws EJSException
    { 
	// Pairs with postFind, which moves the state back from IN_FINDER to POOLED.
	setState(POOLED, IN_FINDER);      
    }

    public void postFind() throws EJSException
    {
	setState(IN_FINDER, POOLED);
    }

    protected final void load(boolean forUpdate)
	throws java.rmi.RemoteException 
    { 
	entityBean.ejbLoad(); // load bean
	if (beanPerfData != null) beanPerfData.beanLoaded();
    }
    
    //-----------------------------------------------------------------------
    // End life cycle methods.
    //-----------------------------------------------------------------------
    

    //-----------------------------------------------------------------------
    // Begin EntityBeanO overrides.
    //-----------------------------------------------------------------------

    public String toString() {
	return "BeanManagedBeanO(" + beanId + ", state = " + 
	    StateStrs[state] + ")";
    }

    
    //-----------------------------------------------------------------------
    // End EntityBeanO overrides.
    //-----------------------------------------------------------------------

}
