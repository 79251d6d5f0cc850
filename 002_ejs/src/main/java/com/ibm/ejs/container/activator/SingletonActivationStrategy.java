/*
 * Caches one instance per bean identity under a MasterKey and counts pins on it. Each transaction
 * the bean enlists in adds one pin, which atCommit releases, and a removed bean leaves the cache
 * at commit. Lookups that may create an instance run under the LockTable lock for the key, so
 * concurrent calls share one instance.
 */
package com.ibm.ejs.container.activator;

import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.BeanO;
import com.ibm.ejs.container.ContainerTx;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.cache.InsufficientCacheSpaceException;

import java.rmi.RemoteException;

import javax.ejb.DuplicateKeyException;

/**
 * One instance per bean, cached under its MasterKey. A call pins it; a
 * transaction it joins holds one more pin until it completes.
 */
public abstract class SingletonActivationStrategy extends ActivationStrategy {
    private static final TraceComponent tc = Tr.register(SingletonActivationStrategy.class);

    SingletonActivationStrategy(Activator activator) {
        super(activator);
    }

    /**
     * Finds or reactivates the instance, pinned once for the call; pin adds
     * the second pin a call outside a transaction releases.
     */
    BeanO doActivation(ContainerTx tx, BeanId id, int methodId, boolean pin) throws RemoteException {
        MasterKey key = new MasterKey(id);
        BeanO bean = null;
        boolean inserted = false;
        try {
            // Find and insert happen under one lock, so two threads cannot each create an instance
            // for the same id.
            synchronized (locks.getLock(key)) {
                bean = (BeanO) cache.find(key);
                if (bean == null) {
                    bean = id.getHome().createBeanO(id);
                    cache.insert(key, bean);
                    inserted = true;
                }
            }
            // Activation, which may read passivated state, runs only for a new entry and outside
            // the lock.
            if (inserted)
                bean.activate(id, methodId);
            if (tx != null) {
                // enlist is true only the first time in a transaction, so the transaction pins
                // once; three calls in one transaction add one pin.
                if (bean.enlist(tx, methodId))
                    cache.pin(key);
            } else if (pin) {
                cache.pin(key);
            }
        } catch (InsufficientCacheSpaceException ex) {
            Tr.event(tc, "Cache is full");
            throw new ActivatorCacheFullException();
        } catch (RemoteException ex) {
            // A new entry is removed and destroyed so no half-activated bean stays cached; a found
            // bean is unpinned instead.
            if (inserted) {
                cache.remove(key, true);
                bean.destroy();
            } else if (bean != null) {
                cache.unpin(key);
            }
            throw ex;
        }
        return bean;
    }

    BeanO atCreate(ContainerTx tx, BeanO bean) throws DuplicateKeyException, RemoteException {
        MasterKey key = new MasterKey(bean.getId());
        try {
            cache.insert(key, bean);
        } catch (InsufficientCacheSpaceException ex) {
            throw new ActivatorCacheFullException();
        }
        // The new bean stays pinned only if it enlisted in tx.
        if (tx == null || !bean.enlist(tx, -1))
            cache.unpin(key);
        return null;
    }

    /**
     * Releases the transaction's pin; a bean removed in it leaves the cache.
     */
    void atCommit(ContainerTx tx, BeanId id) {
        MasterKey key = new MasterKey(id);
        synchronized (locks.getLock(key)) {
            BeanO bean = (BeanO) cache.find(key);
            // There is nothing to release if the bean has already left the cache, for example
            // through atRemove.
            if (bean == null)
                return;
            cache.unpin(key);
            if (bean.isRemoved()) {
                cache.remove(key, true);
                bean.destroy();
            } else {
                cache.unpin(key);
            }
        }
    }

    void atEnlist(ContainerTx tx, BeanId id) {
        cache.pin(new MasterKey(id));
    }

    void atRemove(ContainerTx tx, BeanId id) {
        MasterKey key = new MasterKey(id);
        synchronized (locks.getLock(key)) {
            cache.remove(key, true);
        }
    }

    BeanO atGet(ContainerTx tx, BeanId id) {
        MasterKey key = new MasterKey(id);
        BeanO bean = (BeanO) cache.find(key);
        // An uncached bean yields null and nothing is unpinned.
        if (bean != null)
            cache.unpin(key);
        return bean;
    }
}
