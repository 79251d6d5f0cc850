/*
 * Runs one entity bean instance through the container's lifecycle as a state machine over the
 * integer constants below. activate locks the identity and activates the bean, enlist loads state
 * where needed and joins a transaction, and preInvoke and postInvoke bracket each business call
 * with a nesting count. beforeCompletion, commit and rollback close the transaction, and passivate
 * returns the instance to the pool. The cachedExclusive, removed, dirty and invalid flags decide
 * the lock mode, when state is reloaded, and whether a finished transaction keeps or destroys the
 * instance. Subclasses supply load, and the object also serves as the bean's EntityContext.
 */
package com.ibm.ejs.container;

import com.ibm.ejs.EJSException;
import com.ibm.ejs.container.lock.LockStrategy;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.EnterpriseBean;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.RemoveException;
import javax.transaction.TransactionRolledbackException;

public abstract class EntityBeanO extends BeanO implements EntityContext {
    private static final TraceComponent tc = Tr.register(EntityBeanO.class);
    /**
     * Taken from exclusivePersistentStore metadata; when true the instance stays ACTIVE across
     * transactions, keeps an exclusive lock mode, and is reloaded only after rollback instead of
     * being destroyed.
     */
    protected boolean cachedExclusive = false;
    protected boolean reentrant = false;
    /**
     * Number of business calls in progress, raised by preInvoke and lowered by postInvoke; for a
     * reentrant self call it reaches 2, and the bean returns to ACTIVE only when it falls back to
     * 0.
     */
    protected int callDepth;
    protected boolean created = false;
    protected boolean removed = false;
    /**
     * Set by preInvoke for any method not marked read-only, and cleared by remove.
     */
    protected boolean dirty = false;
    /**
     * Set by invalidate for shared caching or by rollback for exclusive caching, so that the next
     * preInvoke reloads state before the call.
     */
    protected boolean invalid = false;
    protected boolean findForUpdate = false;
    protected LockStrategy lockStrategy;
    protected EntityBean entityBean;

    /**
     * The values are indexes into StateStrs, so their order must match that array.
     */
    public static final int DESTROYED = 0;
    public static final int POOLED = 1;
    public static final int CREATING = 2;
    public static final int LOADING = 3;
    public static final int CACHED_EXCLUSIVE = 4;
    public static final int CACHED_SHARED = 5;
    public static final int ACTIVE = 6;
    public static final int IN_METHOD = 7;
    public static final int COMMITTING = 8;
    public static final int REFRESHING = 9;
    public static final int STORING = 10;
    public static final int PASSIVATING = 11;
    public static final int IN_FINDER = 12;

    public EntityBeanO(EJSContainer container, EnterpriseBean entityBean,
                       EJSHome home) throws RemoteException {
        super(container, home);

        // Lets the base class name states in exception messages.
        super.stateStrs = StateStrs;

        this.entityBean = (EntityBean) entityBean;

        // Hands this object to the bean as its context before any other callback; the instance
        // then starts out POOLED.
        this.entityBean.setEntityContext(this);

        reentrant = home.beanMetaData.reentrant;
        findForUpdate = home.beanMetaData.findForUpdate;
        lockStrategy = home.getLockStrategy();
        cachedExclusive = home.beanMetaData.exclusivePersistentStore;
        super.state = POOLED;
    }

    public boolean isRemoved()
    {
        return removed;
    }

    /**
     * Exclusive caching always asks for lock mode 1, otherwise the mode depends on the bean's
     * current flags.
     */
    public int getLockMode() {
        if (cachedExclusive)
            return 1; // exclusive

        return getLockingMode();
    }

    /**
     * Returns 1 for a removed or dirty bean, otherwise 0; removed wins even after remove has
     * cleared dirty.
     */
    public synchronized int getLockingMode() {
        // Removed or modified beans need an exclusive lock (1), others a shared one (0).
        if (removed)
            return 1;

        return (dirty ? 1
                : 0);
    }

    /**
     * Caller must hold this object's monitor, or wait fails and the error becomes
     * ContainerInternalError; interrupts are swallowed and the loop rechecks state, failing if the
     * bean is destroyed while waiting.
     */
    protected final void waitUntilActive() throws EJSException {
        while (super.state != ACTIVE) {
            if (super.state == DESTROYED) {
                throw new BeanOActivationFailureException();
            }
            try {
                Tr.debug(tc, "waitUntilActive: waiting", this);
                wait();
                Tr.debug(tc, "waitUntilActive: notified", this);
            } catch (IllegalMonitorStateException ex) {
                throw new ContainerInternalError(ex);
            } catch (InterruptedException ex) {
                // Do nothing.
            }
        }
    }

    /**
     * A second call returns at once, so destroy may be reached from several failure paths without
     * unlocking or notifying twice.
     */
    public final synchronized void destroy() {
        Tr.debug(tc, "destroyed", this);

        if (super.state == DESTROYED)
            return;

        if (super.beanId != null) {
            ContainerTx tx = null;
            try {
                tx = container.getTransactionControl().getCurrentTx();
                // Releases the identity lock under the current transaction before the state
                // changes.
                lockStrategy.unlock(this.container, super.beanId, tx);
            } catch (TransactionRolledbackException ex) {
                // Ignored; the bean is destroyed anyway.
            }
        }

        setState(DESTROYED);

        if (super.beanPerfData != null)
            super.beanPerfData.beanDestroyed();

        // Failures of unsetEntityContext are only logged so that destruction always completes.
        try {
            entityBean.unsetEntityContext();
        } catch (Exception ex) {
            Tr.event(tc, "unsetEntityContext raised an exception:", ex);
        }
    }

    public final void activate(BeanId beanId, int methodId)
            throws RemoteException {
        if (super.state == DESTROYED) {
            throw new BeanOActivationFailureException();
        }

        // Activation always asks for an exclusive lock, whatever the method.
        int lockingMode = 1; // exclusive

        // The lock is taken before entering this object's monitor, so waiting for it does not hold
        // the monitor.
        lockStrategy.lock(super.container, beanId, lockingMode);

        synchronized (this) {
            // A cached exclusive bean only needs activation while it is pooled.
            if ((!cachedExclusive) || super.state == POOLED)
            {
                setState(POOLED, LOADING);

                // Assigned before ejbActivate so the bean can call getPrimaryKey during
                // activation.
                super.beanId = beanId;

                try {
                    entityBean.ejbActivate();
                } catch (RemoteException ex) {
                    Tr.debug(tc, "Activation failed", ex);
                    destroy();
                    throw ex;
                }

                if (super.beanPerfData != null)
                    super.beanPerfData.beanActivated();

                if (cachedExclusive)
                {
                    // Exclusive caching loads once here; shared caching loads instead in enlist
                    // for each transaction.
                    load(false);
                    setState(LOADING, CACHED_EXCLUSIVE);
                } else
                    setState(LOADING, CACHED_SHARED);
            }
        }
    }

    /**
     * Returns whatever the transaction's enlist returns; each case except the cached exclusive
     * default also moves the bean to ACTIVE.
     */
    public final boolean enlist(ContainerTx tx, int methodId)
            throws RemoteException
    {
        boolean result = false;

        switch (super.state)
            {
                case DESTROYED:
                    throw new BeanOActivationFailureException();

                case CREATING:
                    result = tx.enlist(this);
                    setState(ACTIVE);
                    break;

                case CACHED_EXCLUSIVE:
                    result = tx.enlist(this);
                    setState(ACTIVE);
                    break;

                case CACHED_SHARED:
                    try {
                        // With no method id, findForUpdate picks the load mode; otherwise a method
                        // whose readOnlyAttrs entry is false loads for update, so if entry 3 is
                        // true, method 3 calls load(false).
                        if (methodId == -1) { // method not specified
                            if (findForUpdate) {
                                load(true);
                            } else {
                                load(false);
                            }
                        } else
                        {
                            load(!super.home.beanMetaData.readOnlyAttrs[methodId]);
                        }
                    } catch (RemoteException ex) {
                        // A failed load destroys the instance, which also releases its lock,
                        // before the exception propagates.
                        destroy();
                        throw ex;
                    }

                    result = tx.enlist(this);
                    setState(ACTIVE);
                    break;

                default:
                    // An exclusively cached bean may still be ACTIVE or IN_METHOD from earlier
                    // work, so it is only enlisted without a state change; shared beans in such
                    // states are an error.
                    if (cachedExclusive)
                        result = tx.enlist(this);
                    else
                        throw new InvalidBeanOStateException(super.stateStrs[super.state], "");
            }

        return result;
    }

    public EnterpriseBean preInvoke(int methodId,
                                    EJSDeployedSupport s
    )
            throws RemoteException {
        // A removed bean rejects every further call.
        if (removed) {
            throw new NoSuchObjectException("");
        }

        if (invalid) {
            load(false);
            invalid = false;
        }

        int lockingMode = 0; // shared

        synchronized (this) {
            // A nested call on a bean already in a method is allowed only for reentrant beans.
            if (super.state == IN_METHOD)
            {
                if (reentrant == false)
                    throw new BeanNotReentrantException();
            } else {
                // Otherwise blocks until another thread's work has left the bean ACTIVE.
                waitUntilActive();
                setState(ACTIVE, IN_METHOD);
            }
            ++callDepth;
            // A non read-only method marks the bean dirty and upgrades this call's lock to
            // exclusive, so getLockingMode reports 1 afterwards.
            if (!super.home.beanMetaData.readOnlyAttrs[methodId])
            {
                dirty = true;

                lockingMode = 1; // exclusive
            }
        } // synch block

        // Locking happens outside the monitor, as in activate.
        lockStrategy.lock(super.container, super.beanId, lockingMode);

        // If performance data collection is enabled, notify the BeanMetaData of this
        // pre invoke event.
        if (super.beanPerfData != null)
            super.beanPerfData.preInvoke(methodId, s);

        return entityBean;
    }

    /**
     * Performance data is reported even for a bean destroyed during the call.
     */
    public final synchronized void postInvoke(int methodId,
                                              EJSDeployedSupport s) throws EJSException
    {
        // If performance data collection is enabled, notify the BeanMetaData of this
        // postinvoke event.
        if (super.beanPerfData != null)
            super.beanPerfData.postInvoke(methodId, s);

        if (super.state == DESTROYED) {
            return;
        }

        --callDepth;
        if (callDepth == 0) {
            setState(IN_METHOD, ACTIVE);
        }

        // A negative depth means more postInvoke than preInvoke calls for this bean.
        if (callDepth < 0)
            throw new IllegalStateException();
    }

    public synchronized void beforeCompletion()
            throws RemoteException {
        // State is stored only from ACTIVE; a bean still IN_METHOD or destroyed is passed over.
        switch (super.state)
            {
                case DESTROYED:
                case IN_METHOD:
                    break;

                case ACTIVE:
                    store();
                    setState(COMMITTING);
                    break;

                default:
                    throw new InvalidBeanOStateException(super.stateStrs[super.state], "");
            }
    }

    public final synchronized void commit(ContainerTx tx) throws RemoteException {
        // The lock is released before the state check, so it is freed even when an invalid state
        // throws.
        lockStrategy.unlock(super.container, beanId, tx);

        if (cachedExclusive)
        {
            switch (super.state)
                {
                    case IN_METHOD:
                        break;

                    case COMMITTING:
                        setState(ACTIVE);
                        break;

                    default:
                        throw new InvalidBeanOStateException(super.stateStrs[super.state], "");
                }
        } else {
            // Shared caching drops back to CACHED_SHARED, so the next enlist reloads fresh state.
            setState(COMMITTING, CACHED_SHARED);
        }
    }

    public final synchronized void rollback(ContainerTx tx) throws EJSException {
        switch (super.state)
            {
                case DESTROYED:
                    break;

                case ACTIVE:
                case IN_METHOD:
                case COMMITTING:
                    lockStrategy.unlock(super.container, beanId, tx);

                    // Exclusive caching keeps the instance but forces a reload on its next call;
                    // shared caching discards it.
                    if (cachedExclusive)
                    {
                        invalid = true;
                        setState(ACTIVE);
                    } else
                    {
                        destroy();
                    }
                    break;

                default:
                    throw new
                            InvalidBeanOStateException(super.stateStrs[super.state], "");
            }
    }

    public final synchronized void passivate() throws EJSException
    {
        // A removed bean goes straight back to the pool without ejbPassivate, with the flag reset
        // so the pooled instance can be reused.
        if (removed) {
            removed = false;
            setState(POOLED);
            super.beanPool.put(this);
            return;
        }

        try {
            if (cachedExclusive)
            {
                // Exclusively cached beans may be passivated from ACTIVE or CACHED_EXCLUSIVE,
                // shared ones only from CACHED_SHARED.
                if ((super.state != ACTIVE) &&
                        (super.state != CACHED_EXCLUSIVE))
                    throw new IllegalStateException();
            } else {
                if (super.state != CACHED_SHARED)
                    throw new IllegalStateException();
            }

            entityBean.ejbPassivate();

            setState(POOLED);

            super.beanPool.put(this);
        } catch (RemoteException ex) {
            // A failed ejbPassivate destroys the instance instead of pooling it, and the cause is
            // wrapped in an EJSException.
            Tr.debug(tc, "ejbPassivate threw exception", ex);
            destroy();
            throw new EJSException("Exception thrown by ejbPassivate", ex);
        } finally {
            // If performance data collection is enabled, notify the BeanMetaData that
            // this bean has been passivated.
            if (super.beanPerfData != null)
                super.beanPerfData.beanPassivated();
        }
    }

    public synchronized void remove()
            throws RemoteException, RemoveException {
        // The exclusive lock is taken before the state check, so removal is serialized with other
        // holders of the lock.
        lockStrategy.lock(super.container, super.beanId, 1); // exclusive

        assertState(IN_METHOD);

        if (removed) {
            // Already removed.
            throw new NoSuchObjectException("");
        }

        // If ejbRemove throws, removed stays false and the bean stays dirty, so its changes are
        // still stored.
        entityBean.ejbRemove();
        // Clearing dirty means a removed bean is no longer treated as modified, while removed
        // alone keeps getLockingMode at 1.
        dirty = false;
        removed = true;

        // If performance data collection is enabled, notify the BeanMetaData of this
        // bean remove event.
        if (super.beanPerfData != null)
            super.beanPerfData.beanRemoved();
    }

    /**
     * Only shared caching is marked for reload; for exclusive caching this is a no-op.
     */
    public void invalidate() {
        if (!cachedExclusive)
            invalid = true;
    }

    // Begin of methods that implement EntityContext interface

    public EJBObject getEJBObject() {
        // Works only once a bean identity is assigned; a wrapper lookup failure is turned into
        // IllegalStateException.
        EJBObject result = null;

        if (super.beanId == null) {
            throw new IllegalStateException();
        }

        try {
            result = container.getWrapper(this);
        } catch (EJSException ex) {
            Tr.debug(tc, "getEJBObject() failed", ex);
            throw new IllegalStateException();
        }

        return result;
    }

    /**
     * Like getEJBObject, this is usable only after activation has set the bean identity.
     */
    public Object getPrimaryKey() {
        if (super.beanId == null) {
            throw new IllegalStateException();
        }

        return beanId.getPrimaryKey();
    }

    // End of method that implement EntityContext interface

    protected abstract void load(boolean update) throws RemoteException;

    /**
     * Indexed by the state constants for error messages, so each entry's position must equal its
     * constant.
     */
    protected static final String StateStrs[] =
            {
                    "DESTROYED",
                    "POOLED",
                    "CREATING",
                    "LOADING",
                    "CACHED_EXCLUSIVE",
                    "CACHED_SHARED",
                    "ACTIVE",
                    "IN_METHOD",
                    "COMMITTING",
                    "REFRESHING",
                    "STORING",
                    "PASSIVATING",
                    "IN_FINDER"
            };
}
