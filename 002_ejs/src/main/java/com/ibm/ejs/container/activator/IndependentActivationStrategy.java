package com.ibm.ejs.container.activator;

import com.ibm.ejs.EJSException;
import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.BeanO;
import com.ibm.ejs.container.ContainerTx;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.cache.InsufficientCacheSpaceException;

import java.rmi.RemoteException;

import javax.ejb.DuplicateKeyException;

/**
 * <code>Activator</code> strategy that gives each transaction its own
 * <code>BeanO</code> instance. Beans are cached under a key made of the
 * container transaction and the bean identifier.
 *
 * @see Activator
 * @see ActivationStrategy
 */
public class IndependentActivationStrategy extends ActivationStrategy
{
    private static final TraceComponent tc =
                    Tr.register(IndependentActivationStrategy.class);

    /**
     * Creates a new <code>IndependentActivationStrategy</code> instance of <code>Activator</code>.
     * @param owner  the <code>Activator</code> owning this strategy.
     */
    IndependentActivationStrategy(Activator owner)
    {
        super(owner);
        Tr.entry(tc, "<init>");
        Tr.exit(tc, "<init>");
    }

    /**
     * Finds or creates the bean for the given transaction before a method
     * invocation. A newly created bean is activated and enlisted in the
     * transaction.
     *
     * @param tx the container transaction context under which the bean is acquired
     * @param beanId a globally unique identifier used to implicitly reference a bean
     * @param methodId the identifier of the method being invoked
     */
    BeanO atActivate(ContainerTx tx, BeanId beanId, int methodId)
                    throws RemoteException
    {

        BeanO bean = null;  // The bean to return
        boolean activate = false;  // To activate or not
        boolean exception = false;  // Was runtime or remote exception thrown?

        // The key pairs the transaction with the bean id, so the same bean id in two transactions
        // maps to two separate cached instances.
        TransactionKey key = new TransactionKey(tx, beanId);

        try {
            // Find and insert share the per-key lock, so only one caller creates and caches a bean
            // for a given transaction and bean id. Activation and enlistment run after the lock is
            // released.
            synchronized (locks.getLock(key))
            {
                // Does a previous invocation already exist
                bean = (BeanO)cache.find(key);

                // If this is a new invocation, make up a bean and cache it
                if (bean == null) {
                    bean = beanId.getHome().createBeanO(beanId);
                    cache.insert(key, bean);
                    // Set only after the insert succeeds, so the cleanup below removes only an
                    // entry this call added.
                    activate = true;
                }
            }

            // Stays false for a bean that was already cached, so a found bean is always unpinned
            // below. A new bean stays pinned only when enlist returns true.
            boolean shouldPin = false;

            if (activate) {
                // If bean was not activated, activate it.
                bean.activate(beanId, methodId);
                shouldPin = bean.enlist(tx, methodId);
            }

            // If container says don't pin, then unpin
            if (!(shouldPin))
                cache.unpin(key);
        } catch (InsufficientCacheSpaceException ex) {
            Tr.event(tc, "Cache is full");
            exception = true;
            // Cache exhaustion reaches the caller as ActivatorCacheFullException. The flag makes
            // the finally block discard the bean.
            throw new ActivatorCacheFullException();
        } catch (RemoteException re) {
            Tr.debug(tc, "Exception while activating bean", re);
            exception = true;
            throw re;
        } catch (RuntimeException ex) {
            Tr.debug(tc, "Exception while activating bean", ex);
            exception = true;
            throw ex;
        } finally {
            // bean is still null when createBeanO fails, so there is nothing to destroy or remove.
            if (exception && bean != null) {
                bean.destroy();
                if (activate) { // Bean object was added to cache
                    cache.remove(key, true);
                }
            }
        }

        return bean;
    }

    /**
     * Off-loads activation strategy dependent lifecycle resources created during
     * <code>atActivate</code>.
     *
     * <p>Does nothing.</p>
     *
     * @param tx the container transaction context under which the bean is set
     * @param id a globally uniquely identifier used to implicitly reference a bean
     */
    void atPostInvoke(ContainerTx tx, BeanId id) {}

    /**
     * Creates activation strategy dependent lifecycle resources necessary to support
     * the operation of this strategy during the bean creation.
     *
     * <p>Caches a new <code>BeanO</code> instance associated with
     * the supplied container transaction and bean identifier.</p>
     *
     * @param tx the container transaction context under which the bean is created
     * @param bean the <code>BeanO</code> being created
     */
    BeanO atCreate(ContainerTx tx, BeanO bean)
                    throws DuplicateKeyException, RemoteException
    {
        TransactionKey key = new TransactionKey(tx, bean.getId());
        boolean inserted = false;
        boolean exception = false;

        try {
            synchronized (locks.getLock(key)) {
                // The check and the insert share one lock, so two concurrent creates of the same
                // key cannot both insert. DuplicateKeyException passes through the catch blocks,
                // so the bean is neither destroyed nor removed.
                if (cache.contains(key))
                    throw new DuplicateKeyException();

                cache.insert(key, bean);
                inserted = true;
            }

            boolean pin = bean.enlist(tx, -1);

            if (pin == false) {
                cache.unpin(key);
            }
        } catch (InsufficientCacheSpaceException ex) {
            Tr.event(tc, "Cache is full");
            exception = true;
            throw new ActivatorCacheFullException();
        } catch (RemoteException rex) {
            Tr.event(tc, "Error creating bean", rex);
            exception = true;
            throw rex;
        } catch (RuntimeException ex) {
            Tr.event(tc, "atCreate", ex);
            exception = true;
            throw ex;
        } finally {
            // The bean passed in is destroyed on any caught failure. Its cache entry is removed
            // only if the insert went through.
            if (exception) {
                bean.destroy();
                if (inserted) { // Bean object was added to cache
                    cache.remove(key, true);
                }
            }
        }

        // Always returns null.
        return null;
    }

    /**
     * Destroys activation strategy dependent lifecycle resources created during
     * <code>atActivate</code>.
     *
     * <p>Passivates the <code>BeanO</code> instance associated
     * with the supplied container transaction and bean identifier
     * and removes it from the <code>BeanCache</code>.</p>
     *
     * @param tx the container transaction context under which the bean is committed
     * @param id a globally unique identifier used to implicitly reference a bean
     */
    void atCommit(ContainerTx tx, BeanId id)
    {
        TransactionKey key = new TransactionKey(tx, id);
        BeanO beanO;
        // Lock the key while we remove the bean from the cache.
        synchronized (locks.getLock(key)) {
            // Only the removal is locked. Passivation runs on the removed instance outside the
            // lock. An entry for the key is expected.
            beanO = (BeanO)cache.remove(key, true);
        }

        try {
            // A failed passivation is not rethrown. The bean is destroyed instead and the error is
            // only traced.
            beanO.passivate();
        } catch (EJSException ex) {
            // Passivation failed; destroy the bean instead.
            beanO.destroy();
            Tr.event(tc, "Exception while passivating bean", ex);
        }
    }

    /**
     * Destroys activation strategy dependent lifecycle resources created during
     * <code>atActivate</code>.
     *
     * <p>Destroys and removes the <code>BeanO</code> instance associated
     * with the supplied container transaction and bean identifier
     * from the <code>BeanCache</code>.</p>
     *
     * <p>This operations should be performed exclusively so others
     * will not acces the <code>BeanO</code> in the cache while it
     * is being destroyed and removed from the cache.</p>
     *
     * @param tx the container transaction context under which the bean is rolledback
     * @param id a globally unqie identifier used to implicitly reference a bean
     */
    void atRollback(ContainerTx tx, BeanId id)
    {
        TransactionKey key = new TransactionKey(tx, id);
        // An entry for the key is expected. The removed bean is destroyed while the key is still
        // locked.
        synchronized (locks.getLock(key)) {
            BeanO bean = (BeanO)cache.remove(key, true);
            bean.destroy();
        }
    }

    /**
     * Enlist the specified cache resource.
     *
     * <p>Pins in the <code>BeanCache</code> the <code>BeanO</code> instance associated
     * with the supplied container transaction and bean identifier.</p>
     *
     * @param tx the container transaction context under which the bean is enlisting
     * @param id a globally unqie identifier used to implicitly reference a bean
     */
    void atEnlist(ContainerTx tx, BeanId id)
    {
        // Pins without taking the key lock.
        cache.pin(new TransactionKey(tx, id));
    }

    /**
     * Destroy the specified activation strategy dependent lifecycle resources
     * for the bean associated with the specified container transaction and
     * bean identifier.
     *
     * @param tx the container transaction context under which the bean was removed
     * @param id a globally unique identifier used to implicitly reference a bean
     */
    void atRemove(ContainerTx tx, BeanId id)
    {
        Tr.entry(tc, "atRemove", new Object[] { tx, id });

        TransactionKey key = new TransactionKey(tx, id);
        synchronized (locks.getLock(key)) {
            // Only drops the cache entry. The bean is neither passivated nor destroyed here.
            cache.remove(key, true);
        }
        Tr.exit(tc, "atRemove");
    }

    /**
     * Access the activation strategy dependent lifecycle resources for the
     * bean associated with the specified container transaction and bean
     * identifier.
     *
     * <p>Looks up in the <code>BeanCache</code> the <code>BeanO</code> instance associated
     * with the supplied container transaction and bean identifier and unpins
     * it immediately if found.</p>
     *
     * @param tx the container transaction context under which the bean is accessed
     * @param id a globally unique identifier used to implicitly reference a bean
     */
    BeanO atGet(ContainerTx tx, BeanId id)
    {
        TransactionKey key = new TransactionKey(tx, id);
        synchronized (locks.getLock(key)) {
            BeanO bean = (BeanO)cache.find(key);
            // Unpinned right after the find, as atActivate does for a bean it did not create.
            if (bean != null)
                cache.unpin(key);
            return bean;
        }
    }
} // IndependentActivationStrategy
