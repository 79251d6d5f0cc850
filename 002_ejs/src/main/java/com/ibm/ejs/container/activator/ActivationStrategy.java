/*
 * Base of the per-bean-kind policies the Activator dispatches to. Each hook receives the
 * transaction and bean id. All subclasses share the Activator's bean cache and lock table, copied
 * in the constructor.
 */
package com.ibm.ejs.container.activator;

import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.BeanO;
import com.ibm.ejs.container.ContainerTx;
import com.ibm.ejs.util.cache.Cache;
import com.ibm.ejs.util.locking.LockTable;

import java.rmi.RemoteException;

import javax.ejb.DuplicateKeyException;

/**
 * How the activator finds, caches and releases the instances of one kind
 * of bean.
 */
abstract class ActivationStrategy {
    protected Activator activator;
    protected Cache cache;
    protected LockTable locks;

    ActivationStrategy(Activator activator) {
        this.activator = activator;
        this.cache = activator.beanCache;
        // Both come from the Activator, so every strategy sees the same cache entries and lock
        // objects.
        this.locks = activator.locks;
    }

    abstract BeanO atActivate(ContainerTx tx, BeanId id, int methodId) throws RemoteException;

    abstract void atPostInvoke(ContainerTx tx, BeanId id);

    abstract BeanO atCreate(ContainerTx tx, BeanO bean) throws DuplicateKeyException, RemoteException;

    abstract void atCommit(ContainerTx tx, BeanId id);

    abstract void atRollback(ContainerTx tx, BeanId id);

    abstract void atEnlist(ContainerTx tx, BeanId id);

    abstract void atRemove(ContainerTx tx, BeanId id);

    abstract BeanO atGet(ContainerTx tx, BeanId id);

    /**
     * An evicted bean is passivated.
     */
    void atDiscard(TransactionKey key, BeanO beanO) throws RemoteException {
        // Called through Activator.discardObject when the cache evicts a bean; StatefulBeanO
        // writes its state out here.
        beanO.passivate();
    }
}
