package com.ibm.ejs.container;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.ejs.EJSException;
import com.ibm.ejs.oa.EJSObjectAdapter;
import com.ibm.ejs.oa.EJSRootObjectAdapter;
import com.ibm.ejs.oa.EJSServantManager;
import com.ibm.ejs.oa.InvalidServantException;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.ByteArray;
import com.ibm.ejs.util.CastoutPolicy;
import com.ibm.ejs.util.LRUCache;
import com.ibm.ejs.util.LRUCacheElement;

import java.rmi.RemoteException;
import java.util.Enumeration;

/**
 * A WrapperManager instance manages the wrappers of an EJSContainer. <p>
 *
 * The container contains a single wrapper manager, which is responsible for
 * creating, discarding, remembering, and locating wrappers for the beans
 * supported by the container. <p>
 *
 * Wrappers are cached by the bytes of their bean id, so future references
 * to the same bean within the same container result in the cached wrapper
 * being returned by the wrapper manager. <p>
 */
public class WrapperManager implements CastoutPolicy, EJSServantManager {
    /**
     * Trace
     */
    private final static TraceComponent tc = Tr.register(WrapperManager.class);

    /**
     * The cache of bean wrappers.
     */
    protected LRUCache wrapperCache;

    /**
     * The EJBContainer using this manager.
     */
    private EJSContainer container;

    /**
     * The object adapter with which this container's wrappers are registered.
     */
    private EJSObjectAdapter oa;

    /**
     * Class Constructor.
     * 
     * @param container The container using this wrapper manager.
     */
    public WrapperManager(EJSContainer container) throws EJSException {

        // This manager is the cache's castout policy, so wrappers pushed out past cacheSize have
        // their servants unregistered in castout.
        this.wrapperCache = new LRUCache(container.configData.cacheSize,
                                         this);
        this.container = container;

        // Create an Object Adapter for this container's clients

        String containerName = this.container.configData.name;
        ORB orb = (ORB) this.container.getOrb();

        EJSRootObjectAdapter rootOA = (EJSRootObjectAdapter) orb.getObjectResolver();
        // The adapter is created under the container name with this manager as its servant
        // manager. destroy removes it by that same name, so the name must not change between the
        // two calls.
        this.oa = rootOA.createObjectAdapter(containerName, this);

    }

    public void destroy() {
        // Remove the Object Adapter for this container

        String containerName = this.container.configData.name;
        ORB orb = (ORB) this.container.getOrb();
        EJSRootObjectAdapter rootOA = (EJSRootObjectAdapter) orb.getObjectResolver();
        rootOA.destroyObjectAdapter(containerName);

    }

    /**
     * Get existing wrapper or create new.
     * 
     * @param id The beanId used to identify a bean.
     * @return The corresponding wrapper.
     * 
     * @exception EJSException Thrown if the container fails to
     *                create the wrapper.
     */
    public EJSWrapper getWrapper(BeanId id)
                    throws EJSException
    {
        // register, unregister and keyToObject all build their cache keys from bean id bytes in
        // this same form.
        ByteArray wrapperKey = new ByteArray(id.getBytes());
        EJSWrapper result = null;

        // Synchronize with other requests for the wrapper cache
        // to keep the bean wrapper cache thread safe.

        synchronized (wrapperCache) {
            result = (EJSWrapper) wrapperCache.get(wrapperKey);

            // If the bean id is not found in our cache, make the
            // container create the wrapper.  If the creation of the
            // wrapper fails, we let the exception get passed on up the
            // ladder.

            if (result == null)
            {
                // The call stays inside the lock, so requests for wrappers are served one at a
                // time. This method does not add the new wrapper to the cache itself.
                result = container.createWrapper(id);
            }
        }

        return result;
    }

    /**
     * Locate the specified wrapper.
     * 
     * This is used to find a wrapper. Never create a new wrapper if there is not
     * a wrapper for the specified bean ID.
     * 
     * @param id The beanId used to identify a bean.
     * @return The corresponding wrapper, or null if none is cached.
     */
    public final EJSWrapper getWrapperNoCreate(BeanId id)
                    throws EJSException
    {
        ByteArray wrapperKey = new ByteArray(id.getBytes());
        EJSWrapper result = null;

        // Synchronize with other requests for the wrapper cache
        // to keep the bean wrapper cache thread safe.

        synchronized (wrapperCache) {
            // Returns null when nothing is cached. Unlike getWrapper and keyToObject, this never
            // creates a wrapper.
            result = (EJSWrapper) wrapperCache.get(wrapperKey);

        }

        return result;

    }

    /**
     * Register a wrapper with this wrapper manager.
     * 
     * This will add the wrapper to the set of known wrapper objects, so that
     * future requests by the wrapper manager to provide a wrapper against
     * the associated bean id will be answered with this wrapper. <p>
     * 
     * A given bean should only have one wrapper (servant) associated with
     * it at any given time. WrapperManagers that manufacture wrappers
     * based upon the contents of a BeanId must insure this requirement
     * is met.
     * 
     * @param w The wrapper to be added.
     * @param wlmable A flag that indicates if this bean
     *            is WLM enabled.
     * 
     * @exception InvalidServantException
     *                Thrown if the object adapter rejects the servant.
     */
    public void register(EJSWrapper w,
                         boolean wlmable)
                        throws InvalidServantException
    {
        byte[] objectKey = w.objectKey;

        // The object key defaults to the bean id bytes and is stored on the wrapper for later use.
        // unregister and unregisterHome build their keys from the bean id bytes, so they find this
        // entry only when objectKey holds those same bytes.
        if (objectKey == null) {
            objectKey = w.beanId.getBytes();
            w.objectKey = objectKey;
        }

        ByteArray wrapperKey = new ByteArray(objectKey);

        // Synchronize with other requests for the wrapper cache
        // to keep the bean wrapper cache thread safe.

        synchronized (wrapperCache) {
            // The servant is registered with the object adapter before the cache entry is added.
            // If the adapter throws InvalidServantException, the cache is left unchanged. The put
            // may cast out the least recently used entry, and castout then unregisters that
            // entry's servant while this lock is held.
            this.oa.registerServant(w, objectKey, wlmable, false);

            wrapperCache.put(wrapperKey, w);

        }

    }

    /**
     * Register a wrapper with this wrapper manager, if the wrapper
     * is not already in the manager.
     * 
     * This will add the wrapper to the set of known wrapper objects, so that
     * future requests by the wrapper manager to provide a wrapper against
     * the associated bean id will be answered with this wrapper. <p>
     * 
     * A given bean should only have one wrapper (servant) associated with
     * it at any given time. WrapperManagers that manufacture wrappers
     * based upon the contents of a BeanId must insure this requirement
     * is met.
     * 
     * @param w The wrapper to be added.
     * @param wlmable A flag that indicates if this bean
     *            is WLM enabled.
     * @return The cached wrapper, or w if it was registered.
     * 
     * @exception InvalidServantException
     *                Thrown if the object adapter rejects the servant.
     */
    public EJSWrapper registerIfNecessary(EJSWrapper w,
                                          boolean wlmable)
                    throws InvalidServantException
    {
        EJSWrapper result = null;
        byte[] objectKey = w.objectKey;

        if (objectKey == null)
        {
            objectKey = w.beanId.getBytes();
            w.objectKey = objectKey;
        }

        ByteArray wrapperKey = new ByteArray(objectKey);

        // Synchronize with other requests for the wrapper cache
        // to keep the bean wrapper cache thread safe.

        synchronized (wrapperCache) {
            result = (EJSWrapper) wrapperCache.get(wrapperKey);

            // Only register the wrapper if we get null back from the
            // cache.  Otherwise, the cached wrapper is returned.

            if (result == null) {
                // register takes the same lock again, which Java monitors allow. The lookup and
                // the registration happen under one lock, so two callers with the same key cannot
                // both register. The later caller gets the first wrapper back.
                register(w, wlmable);

                result = w;
            }
        }

        return result;
    }

    /**
     * Unregister a wrapper using the identity of the bean that is supports.
     * This will forget about the existence of this wrapper in the context
     * of this wrapper manager. Future requests by the wrapper manager to
     * provide a wrapper against the associated bean id will result in
     * the creation of a new wrapper.
     * 
     * @param w The wrapper to be removed.
     * 
     * @exception InvalidServantException
     *                Thrown if the object adapter fails to
     *                unregister the servant.
     */
    public void unregister(EJSWrapper w) throws InvalidServantException
    {
        ByteArray wrapperKey = new ByteArray(w.beanId.getBytes());

        synchronized (wrapperCache) {
            // If there was a wrapper in the cache, then go unregister
            // its servant.

            if (wrapperCache.remove(wrapperKey) != null) {
                // The servant is unregistered only if the wrapper was still cached. A wrapper
                // already cast out, and so already unregistered, is not unregistered a second
                // time.
                this.oa.unregisterServant(w);
            }
        }

    }

    /**
     * Unregister a series of wrappers given the home and/or home name.
     * This will remove the wrappers associated to this home or home name
     * and forget about them. It should be noted that future requests
     * to provide these wrapper will result in the creation of new
     * wrappers. <p>
     * 
     * We check to see if an instance of the wrapper matches
     * the EJBHome or the EJBHome name. If either are a match, then
     * we discard the wrapper.
     * 
     * @param homeName The internal name of the bean's home
     * @param homeObj The home bean itself, if available.
     * 
     * @exception InvalidServantException
     *                Thrown if the object adapter fails to
     *                unregister a servant.
     */
    public void unregisterHome(String homeName,
                               EJSHome homeObj)
                    throws InvalidServantException
    {
        synchronized (wrapperCache) {
            Enumeration enumerate = wrapperCache.elements();

            while (enumerate.hasMoreElements()) {
                // Check the wrapper's bean id against the search
                // parameters.

                EJSWrapper cacheMember = (EJSWrapper) enumerate.nextElement();
                BeanId cacheMemberBeanId = cacheMember.beanId;
                String cacheHomeName = cacheMemberBeanId.getInternalHomeName();

                // If we have a match, then remove the wrapper from the
                // cache and unregister its servant.

                if (cacheHomeName.equals(homeName) ||
                    cacheMemberBeanId.getHome() == homeObj) {
                    ByteArray wrapperKey = new ByteArray(cacheMember.beanId.getBytes());

                    wrapperCache.remove(wrapperKey);

                    this.oa.unregisterServant(cacheMember);
                }
            }
        }
    }

    /**
     * Called when an entry is cast out of the LRU cache; unregisters
     * the servant of the cast out wrapper.
     * 
     * @param ele The element stored in the cache that is to be
     *            bumped.
     */
    public void castout(LRUCacheElement ele)
    {
        EJSWrapper removed = (EJSWrapper) ele;

        Tr.debug(tc, "castout", removed);

        try {
            // castout declares no exceptions, so a failed unregister is only traced. The entry
            // still leaves the cache.
            this.oa.unregisterServant(removed);

        } catch (Exception ex) {
            Tr.event(tc, "Failed to unregister wrapper instance",
                     new Object[] { removed, ex });
        }
    }

    /** 
     * Convert a byte array object key into an object instance. <p>
     * 
     * The cached wrapper for the key is returned; if there is none, the
     * key is deserialized into a BeanId and the container creates a
     * wrapper for it.
     * 
     * @exception RemoteException Thrown if the key cannot be converted
     *                into a wrapper.
     */
    public Object keyToObject(byte[] key)
                    throws RemoteException
    {
        Tr.entry(tc, "keyToObject");
        EJSWrapper wrapper = null;
        ByteArray wrapperKey = new ByteArray(key);

        synchronized (wrapperCache) {
            wrapper = (EJSWrapper) wrapperCache.get(wrapperKey);

            if (wrapper == null) {
                try {
                    // The key is turned back into a BeanId for this container. Any failure here or
                    // in createWrapper is reported as a RemoteException with the same message, and
                    // the exit trace is skipped.
                    BeanId beanId = BeanId.deserialize(wrapperKey.getBytes(), this.container);
                    wrapper = this.container.createWrapper(beanId);
                } catch (Exception ex) {
                    Tr.event(tc, "Malformed object key", ex);
                    throw new RemoteException("Malformed object key", ex);
                }
            }
        }
        Tr.exit(tc, "keyToObject", wrapper);
        return wrapper;
    }

    /**
     * Dump the contents of the wrapper manager.
     */
    public void dump()
    {
        Tr.dump(tc, "-- Wrapper Manager Dump --");
        // The size is read before the lock is taken, so it can differ from the entries that are
        // then dumped.
        Tr.dump(tc, new StringBuffer(String.valueOf(wrapperCache.size())).append(" wrapper cache entries").toString());
        synchronized (wrapperCache) {
            wrapperCache.dump();
        }

    }

} // WrapperManager
