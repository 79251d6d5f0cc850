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
	// Only state 1 or 12 (the state preFind sets) may get the bean; any other state throws, naming
	// 1 as expected.
	if ((state != 1) && (state != 12))
	    throw new InvalidBeanOStateException(stateStrs[state], 
		    stateStrs[1]);
	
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
	setState(1, 2);
    }
    
    public final void store() throws java.rmi.RemoteException 
    { 
	if (!dirty) return; // no action required if bean not modified

	// The state is 10 only while ejbStore runs and returns to 6 afterwards.
	setState(6, 10);
	try {
	    entityBean.ejbStore(); // store bean
	} catch (java.rmi.RemoteException | RuntimeException ex) {
	    // On failure the bean is destroyed and the exception rethrown; dirty stays true and the
	    // state is not set back to 6.
	    destroy();
	    throw ex;
	}
	if (beanPerfData != null) beanPerfData.beanStored();

	dirty = false; // bean is no longer dirty after store
	setState(10, 6);
    }

    public void preFind() throws EJSException
    { 
	// Pairs with postFind, which moves the state back from 12 to 1.
	setState(1, 12);      
    }

    public void postFind() throws EJSException
    {
	setState(12, 1);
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
