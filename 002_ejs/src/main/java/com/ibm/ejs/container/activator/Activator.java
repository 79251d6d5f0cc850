/*
 * Routes the container's bean lifecycle events to one of two strategies chosen by the bean's type:
 * stateful session beans go to one and all others to the other. Stateless beans are the exception
 * for activation and postInvoke, which use the home's pool instead of the cache. This class is the
 * cache's discard strategy, so evictions come back through discardObject to the chosen strategy's
 * atDiscard.
 */
package com.ibm.ejs.container.activator;

import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.BeanMetaData;
import com.ibm.ejs.container.BeanO;
import com.ibm.ejs.container.ContainerTx;
import com.ibm.ejs.container.EJSContainer;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.cache.BackgroundLruEvictionStrategy;
import com.ibm.ejs.util.cache.Cache;
import com.ibm.ejs.util.cache.DiscardStrategy;
import com.ibm.ejs.util.cache.SimpleLimitStrategy;
import com.ibm.ejs.util.locking.LockFactory;
import com.ibm.ejs.util.locking.LockTable;

import java.rmi.RemoteException;

import javax.ejb.DuplicateKeyException;

/**
 * Keeps the container's active bean instances in a cache bounded by the
 * soft and hard limits; an LRU sweep evicts, and so passivates, the ones
 * not used for a sweep interval. Entity beans get an instance per
 * transaction, stateful session beans one instance each.
 */
public class Activator implements DiscardStrategy {
    private static final TraceComponent tc = Tr.register(Activator.class);

    final Cache beanCache;
    final LockTable locks;
    private final EJSContainer container;
    private final ActivationStrategy independent;
    private final ActivationStrategy stateful;

    public Activator(EJSContainer container, int cacheSize, int softLimit, int hardLimit, long sweepInterval) {
        this.container = container;
        beanCache = new Cache(cacheSize);
        beanCache.setLimitStrategy(new SimpleLimitStrategy(softLimit, hardLimit));
        BackgroundLruEvictionStrategy eviction = new BackgroundLruEvictionStrategy(beanCache, sweepInterval);
        beanCache.setEvictionStrategy(eviction);
        beanCache.setDiscardStrategy(this);
        // The locks are plain monitors. SingletonActivationStrategy synchronizes on the one
        // LockTable gives for a cache key, so find-or-insert is atomic per bean.
        locks = new LockTable(251, new LockFactory() {
            public Object createLock() {
                return new Object();
            }
        });
        independent = new IndependentActivationStrategy(this);
        stateful = new StatefulSessionActivationStrategy(this);
        // Started last, after both strategies exist, because discards from eviction come back
        // through discardObject and getStrategy.
        eviction.start();
    }

    private ActivationStrategy getStrategy(BeanId id) {
        // Every type other than stateful session, stateless included, uses the independent
        // strategy for commit, rollback, enlist, remove and get.
        return (id.getHome().beanMetaData.type == BeanMetaData.STATEFUL_SESSION) ? stateful : independent;
    }

    private static boolean isStateless(BeanId id) {
        return id.getHome().beanMetaData.type == BeanMetaData.STATELESS_SESSION;
    }

    /**
     * The instance for a call of methodId on id in tx; a stateless bean gets
     * a pooled one.
     */
    public BeanO activateBean(ContainerTx tx, BeanId id, int methodId) throws RemoteException {
        Tr.entry(tc, "activateBean", new Object[] { tx, id });
        BeanO bean;
        // Stateless beans bypass the cache: createBeanO takes a pooled or new instance, and
        // StatelessBeanO.postInvoke returns it to the pool.
        if (isStateless(id))
            bean = id.getHome().createBeanO(id);
        else
            bean = getStrategy(id).atActivate(tx, id, methodId);
        Tr.exit(tc, "activateBean", bean);
        return bean;
    }

    public void postInvoke(ContainerTx tx, BeanId id) {
        // A stateless bean has no cache entry, so there is nothing to release.
        if (!isStateless(id))
            getStrategy(id).atPostInvoke(tx, id);
    }

    /**
     * A newly created bean joins tx.
     */
    public void addBean(ContainerTx tx, BeanO bean) throws DuplicateKeyException, RemoteException {
        // The strategy is picked from the bean's own id, which EJSHome.postCreate sets before
        // calling here.
        getStrategy(bean.getId()).atCreate(tx, bean);
    }

    public void commitBean(ContainerTx tx, BeanId id) {
        getStrategy(id).atCommit(tx, id);
    }

    public void rollbackBean(ContainerTx tx, BeanId id) {
        getStrategy(id).atRollback(tx, id);
    }

    public void enlistBean(ContainerTx tx, BeanId id) {
        getStrategy(id).atEnlist(tx, id);
    }

    public void removeBean(ContainerTx tx, BeanId id) {
        getStrategy(id).atRemove(tx, id);
    }

    public BeanO getBean(ContainerTx tx, BeanId id) {
        return getStrategy(id).atGet(tx, id);
    }

    public void discardObject(Cache cache, Object key, Object object) throws Exception {
        BeanO bean = (BeanO) object;
        // Every cache key is a TransactionKey; a MasterKey is one with no transaction.
        getStrategy(bean.getId()).atDiscard((TransactionKey) key, bean);
    }
}
