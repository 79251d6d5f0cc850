/*
 * Tracks one stateful session instance through METHOD_READY, IN_METHOD and DESTROYED. It refuses
 * calls once removed or destroyed, and refuses any call that overlaps a running one. Through
 * enlist the instance is pinned in the activator cache once per transaction. passivate writes it
 * out when evicted, and activate reads it back with its id set first.
 */
package com.ibm.ejs.container;

import com.ibm.ejs.EJSException;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EnterpriseBean;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;

/**
 * A stateful session bean instance. It is written out by the passivator
 * when evicted from the cache and read back when called again.
 */
public class StatefulBeanO extends SessionBeanO {
    private static final TraceComponent tc = Tr.register(StatefulBeanO.class);

    /**
     * The three states are indexes into StateStrs, which toString uses to print the current state.
     */
    public static final int DESTROYED = 0;
    public static final int METHOD_READY = 1;
    public static final int IN_METHOD = 2;

    private static final String[] StateStrs = { "DESTROYED", "METHOD_READY", "IN_METHOD" };

    private boolean removed = false;
    /**
     * The transaction this bean is enlisted in, cleared by commit and rollback so a later
     * transaction can enlist it.
     */
    private ContainerTx currentTx;

    public StatefulBeanO(EJSContainer container, EnterpriseBean bean, EJSHome home) throws RemoteException {
        super(container, bean, home);
        stateStrs = StateStrs;
        state = METHOD_READY;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setEnterpriseBean(SessionBean sb) {
        sessionBean = sb;
    }

    /**
     * Reads the state written at passivation back in.
     */
    public void activate(BeanId id, int methodId) throws RemoteException {
        // Set before the passivator runs, since NewInputStream finds the bean's class loader
        // through getId.
        beanId = id;
        container.getPassivator().activate(this);
        sessionBean.ejbActivate();
        setState(METHOD_READY);
        if (beanPerfData != null)
            beanPerfData.beanActivated();
    }

    public synchronized boolean enlist(ContainerTx tx, int methodId) {
        // Returns false when there is no transaction or the bean is already in this one, so
        // SingletonActivationStrategy pins the bean at most once per transaction.
        if (tx == null || tx == currentTx)
            return false;
        currentTx = tx;
        return tx.enlist(this);
    }

    public synchronized EnterpriseBean preInvoke(int methodId, EJSDeployedSupport s) throws RemoteException {
        // A removed bean can still be found in the cache until atCommit drops it, so calls on it
        // are refused here.
        if (removed || state == DESTROYED)
            throw new NoSuchObjectException("");
        // A second call while one is running, from any thread, is refused rather than queued.
        if (state == IN_METHOD)
            throw new BeanNotReentrantException();
        setState(METHOD_READY, IN_METHOD);
        if (beanPerfData != null)
            beanPerfData.preInvoke(methodId, s);
        return sessionBean;
    }

    public synchronized void postInvoke(int methodId, EJSDeployedSupport s) throws EJSException {
        if (beanPerfData != null)
            beanPerfData.postInvoke(methodId, s);
        // Only a running call returns to METHOD_READY; a bean destroyed in the meantime stays
        // DESTROYED.
        if (state == IN_METHOD)
            setState(METHOD_READY);
    }

    public void beforeCompletion() {
    }

    public synchronized void commit(ContainerTx tx) {
        currentTx = null;
    }

    public synchronized void rollback(ContainerTx tx) {
        currentTx = null;
    }

    public void store() {
    }

    public synchronized void remove() throws RemoteException, RemoveException {
        // Remove must run inside a call, as EJSWrapper.remove does after preInvoke.
        assertState(IN_METHOD);
        sessionBean.ejbRemove();
        removed = true;
        if (beanPerfData != null)
            beanPerfData.beanRemoved();
    }

    public void postCreate() {
    }

    /**
     * ejbPassivate, then the passivator writes the bean out.
     */
    public synchronized void passivate() throws EJSException {
        Tr.debug(tc, "passivate", this);
        try {
            // ejbPassivate runs before the passivator writes the bean out, so the bean can prepare
            // its fields first; its RemoteException is wrapped.
            sessionBean.ejbPassivate();
        } catch (RemoteException ex) {
            throw new EJSException("Exception thrown by ejbPassivate", ex);
        }
        container.getPassivator().passivate(this);
        if (beanPerfData != null)
            beanPerfData.beanPassivated();
    }

    public synchronized void destroy() {
        // Unlike StatelessBeanO.destroy, no ejbRemove is called here.
        setState(DESTROYED);
        if (beanPerfData != null)
            beanPerfData.beanDestroyed();
    }

    /**
     * Drops the instance; its passivated state stays for a later activation.
     */
    public void destroyNotRemove() {
        destroy();
    }

    public String toString() {
        return "StatefulBeanO(" + beanId + ", state = " + StateStrs[state] + ")";
    }
}
