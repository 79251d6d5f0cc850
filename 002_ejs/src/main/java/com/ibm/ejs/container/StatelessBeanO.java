/*
 * Wraps one pooled stateless session instance. The constructor runs its no-argument ejbCreate,
 * postInvoke puts it back in the home's pool, and destroy, called when the pool discards it, runs
 * ejbRemove. Transaction, activation and passivation calls do nothing.
 */
package com.ibm.ejs.container;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.rmi.RemoteException;

import javax.ejb.EnterpriseBean;

/**
 * A stateless session bean instance: taken from the home's pool for one
 * call and put back after it.
 */
public class StatelessBeanO extends SessionBeanO {
    private static final TraceComponent tc = Tr.register(StatelessBeanO.class);

    private static final String[] StateStrs = { "DESTROYED", "POOLED" };

    public StatelessBeanO(EJSContainer container, EnterpriseBean bean, EJSHome home) throws RemoteException {
        super(container, bean, home);
        stateStrs = StateStrs;
        // Index 1 of StateStrs is POOLED; destroy later sets index 0.
        state = 1;
        try {
            // Looked up by reflection as a public no-argument ejbCreate; a missing method or any
            // exception it throws becomes a ContainerException.
            bean.getClass().getMethod("ejbCreate", new Class[0]).invoke(bean, new Object[0]);
        } catch (Exception ex) {
            throw new ContainerException("ejbCreate failed", ex);
        }
    }

    public boolean isRemoved() {
        return false;
    }

    public void activate(BeanId id, int methodId) {
    }

    public boolean enlist(ContainerTx tx, int methodId) {
        return false;
    }

    public EnterpriseBean preInvoke(int methodId, EJSDeployedSupport s) {
        return sessionBean;
    }

    public void postInvoke(int methodId, EJSDeployedSupport s) {
        // releaseBeanO clears beanId before pooling, so the next createBeanO sets a fresh one.
        home.releaseBeanO(this);
    }

    public void beforeCompletion() {
    }

    public void commit(ContainerTx tx) {
    }

    public void rollback(ContainerTx tx) {
    }

    public void store() {
    }

    public void remove() {
    }

    public void postCreate() {
    }

    public void passivate() {
    }

    public void destroy() {
        setState(0);
        try {
            sessionBean.ejbRemove();
        } catch (Exception ex) {
            // A failing ejbRemove is only traced; the instance has already been marked DESTROYED.
            Tr.event(tc, "ejbRemove raised an exception:", ex);
        }
    }
}
