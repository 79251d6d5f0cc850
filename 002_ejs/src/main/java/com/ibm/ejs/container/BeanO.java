/*
 * Holds what every kind of bean instance shares: its container, home and id, a state number
 * guarded by the instance's monitor, and the EJBContext calls the bean itself makes. Subclasses
 * supply the life cycle through the abstract methods, such as preInvoke and postInvoke around each
 * call and beforeCompletion followed by commit or rollback at transaction end. They also name the
 * states in stateStrs. Context calls send security questions to the container's security
 * collaborator and transaction questions to its TransactionControl.
 */
package com.ibm.ejs.container;

import com.ibm.ejs.EJSException;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.opool.Pool;
import com.ibm.websphere.csi.SecurityCollaborator;

import java.rmi.RemoteException;
import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBContext;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EnterpriseBean;
import javax.ejb.RemoveException;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;

/**
 * A bean instance as the container sees it: its identity, its life cycle
 * state and its EJBContext.
 */
public abstract class BeanO implements EJBContext {
    private static final TraceComponent tc = Tr.register(BeanO.class);

    protected EJSContainer container;
    protected EJSHome home;
    protected BeanId beanId;
    protected int state;
    /**
     * Names of the states, indexed by state; setState and assertState read it, so it must hold an
     * entry for every state value used, including the current one.
     */
    protected String[] stateStrs;
    protected BeanPerformanceData beanPerfData;
    protected Pool beanPool;

    public BeanO(EJSContainer container, EJSHome home) throws RemoteException {
        this.container = container;
        this.home = home;
        // Without a home, the performance data and the pool stay null.
        if (home != null) {
            beanPerfData = home.beanPerfData;
            beanPool = home.beanPool;
        }
    }

    public BeanId getId() {
        return beanId;
    }

    /**
     * Waiters on this bean (see EntityBeanO.waitUntilActive) are woken on
     * every change.
     */
    public final synchronized void setState(int newState) {
        Tr.debug(tc, "state " + stateStrs[state] + " -> " + stateStrs[newState], this);
        state = newState;
        // Wakes every thread waiting on this instance so that each can recheck the state.
        notifyAll();
    }

    public final synchronized void setState(int from, int to) throws InvalidBeanOStateException {
        // The check and the change happen under one lock, so no other setState can run between
        // them; on a mismatch the state is left unchanged and the exception names the current and
        // expected states.
        if (state != from)
            throw new InvalidBeanOStateException(stateStrs[state], stateStrs[from]);
        setState(to);
    }

    public final synchronized void assertState(int expected) throws InvalidBeanOStateException {
        if (state != expected)
            throw new InvalidBeanOStateException(stateStrs[state], stateStrs[expected]);
    }

    public abstract boolean isRemoved();

    public abstract EnterpriseBean getEnterpriseBean() throws RemoteException;

    public abstract void activate(BeanId id, int methodId) throws RemoteException;

    public abstract boolean enlist(ContainerTx tx, int methodId) throws RemoteException;

    public abstract void destroy();

    public abstract void passivate() throws EJSException;

    public abstract EnterpriseBean preInvoke(int methodId, EJSDeployedSupport s) throws RemoteException;

    public abstract void postInvoke(int methodId, EJSDeployedSupport s) throws EJSException;

    public abstract void beforeCompletion() throws RemoteException;

    public abstract void commit(ContainerTx tx) throws RemoteException;

    public abstract void rollback(ContainerTx tx) throws EJSException;

    public abstract void store() throws RemoteException;

    public abstract void remove() throws RemoteException, RemoveException;

    public abstract void postCreate() throws javax.ejb.CreateException, RemoteException;

    // EJBContext

    public EJBHome getEJBHome() {
        try {
            // A RemoteException from getting the wrapper is traced and reported as an unchecked
            // IllegalStateException, since this method declares no checked exception.
            return (EJBHome) home.getWrapper();
        } catch (RemoteException ex) {
            Tr.debug(tc, "getEJBHome failed", ex);
            throw new IllegalStateException();
        }
    }

    public Properties getEnvironment() {
        return home.beanMetaData.envProps;
    }

    public Identity getCallerIdentity() {
        SecurityCollaborator sc = container.configData.securityCollaborator;
        // With no security collaborator configured there is no caller, so null is returned; the
        // role checks below likewise answer false.
        return (sc == null) ? null : sc.getCallerIdentity();
    }

    public Principal getCallerPrincipal() {
        SecurityCollaborator sc = container.configData.securityCollaborator;
        return (sc == null) ? null : sc.getCallerPrincipal();
    }

    public boolean isCallerInRole(Identity role) {
        SecurityCollaborator sc = container.configData.securityCollaborator;
        return (sc != null) && sc.isCallerInRole(role);
    }

    public boolean isCallerInRole(String roleName) {
        SecurityCollaborator sc = container.configData.securityCollaborator;
        return (sc != null) && sc.isCallerInRole(roleName);
    }

    public UserTransaction getUserTransaction() {
        // Only beans with bean-managed transactions may get a UserTransaction.
        if (!home.beanMetaData.usesBeanManagedTx)
            throw new IllegalStateException();
        return container.getTransactionControl().getUserTransaction(this);
    }

    public void setRollbackOnly() {
        // Both rollback calls act on TransactionControl's current transaction, not on anything
        // held by this bean.
        container.getTransactionControl().setRollbackOnly();
    }

    public boolean getRollbackOnly() {
        return container.getTransactionControl().getRollbackOnly();
    }

    public EJBLocalHome getEJBLocalHome() {
        // The local, timer and lookup parts of EJBContext are not served here: each of them always
        // throws IllegalStateException.
        throw new IllegalStateException();
    }

    public EJBLocalObject getEJBLocalObject() {
        throw new IllegalStateException();
    }

    public TimerService getTimerService() {
        throw new IllegalStateException();
    }

    public Object lookup(String name) {
        throw new IllegalStateException();
    }
}
