package com.ibm.ejs.ns.CosNaming;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.rmi.RemoteException;
import java.util.Enumeration;

import org.omg.CosNaming.BindingIterator;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextOperations;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;
import org.omg.ExtendedNaming._NamingContextImplBase;

/**
 * This class represents a naming context that maintains bindings between simple
 * names and objects. No checks are performed to ensure that the objects
 * represent naming contexts.
 * 
 */

abstract class NamingContextImpl extends _NamingContextImplBase {

	protected String contextId;
	protected static boolean isNameCacheEnabled;
	protected DataStore dataStore;
	protected DataStore backingStore;
	protected static BindingHome bindingHome = null;
	protected static ContextHome contextHome = null;
	protected static PropertyHome propertyHome = null;
	protected ORB orb;

	// Servant manager for creating naming contexts
	protected static NSServantManager servantManager = null;

	// Our root context ID
	protected static String rootContextId = new String("/");
	protected static String unboundContextId = new String("0");

	private static final TraceComponent tc = Tr.register(NamingContextImpl.class);
	/**
	 * Instantiate a NamingContextImpl object.
	 * 
	 * @param orb
	 *            ORB that manages this servant.
	 * @param name
	 *            name that is associated with this context.
	 * @param useNameCache
	 *            true if a name cache for context is to be kept. False if not.
	 * @param populateOnCreate
	 *            true if bindings are to be read and populated. False if not.
	 */
	public NamingContextImpl(ORB orb, String name, boolean useNameCache,
			boolean populateOnCreate) {
		if(tc.isEntryEnabled())Tr.entry(tc, "NamingContextImpl: " + name);

		contextId = name;
		isNameCacheEnabled = useNameCache;

		backingStore = new EJBDataStore(contextId, bindingHome, contextHome,
				propertyHome);

		if (useNameCache) {
			dataStore = new NameCache(contextId, backingStore);
		} else {
			dataStore = backingStore;
		}

		if (populateOnCreate) {
			dataStore.populate();
		}

		this.orb = orb;
		if (servantManager == null)
			servantManager = new NSServantManager(orb);

		servantManager.registerContext(this);

		Tr.exit(tc, "NamingContextImpl");
	}

	/**
	 * Binds an object to this context based on the supplied name. If the name
	 * has a single component, a binding bean is created for the object and
	 * stored in the data store. Otherwise the binding is delegated to the
	 * context found for the name.
	 * 
	 * @param n
	 *            name to be bound.
	 * @param o
	 *            object to bind to this context.
	 */
	public void bind(NameComponent[] n, org.omg.CORBA.Object o)
			throws NotFound, CannotProceed, InvalidName, AlreadyBound {
		Tr.entry(tc, "bind");

		validateName(n);

		if (n.length == 1) {
			if (isNSBeanHome(n[0].id, o)) {
				Tr.exit(tc, "bind");
				return;
			}

			try {
				String ior = ((com.sun.rmi.corba.ORB) orb).object_to_string(o);

				int oType = 0;
				// define type of object being bound (object, context or
				// reference)
				if ((n[0].kind != null) && (n[0].kind.equals("::Reference"))) {
					oType = 2; // "::Reference" bindings get the reference type
				}

				// make a Binding bean record to pass to datastore
				BindingBean b = new BindingBean(n[0].id, n[0].kind, contextId,
						ior, oType);

				// Bind the bean to the datastore
				dataStore.bind(b);

			} catch (DataStore.AlreadyBoundException e) {
				Tr.exit(tc, "bind: " + "Already bound");
				throw new AlreadyBound();
			}

		}// end if name == 1
		else { // name > 1

			NameComponent[] oName = new NameComponent[1]; // OUT parameter

			// call getContext which will find ContextImpl to act on
			((NamingContextOperations) getContext(n,
					oName)).bind(oName, o);
		}

		Tr.exit(tc, "bind");
	}

	/**
	 * Rebinds an object to this context based on the supplied name. If the name
	 * has a single component, the binding is replaced in the data store.
	 * Otherwise the rebinding is delegated to the context found for the name.
	 * 
	 * @param n
	 *            name to be bound.
	 * @param o
	 *            object to bind to this context.
	 */
	public void rebind(NameComponent[] n, org.omg.CORBA.Object o)
			throws NotFound, CannotProceed, InvalidName {
		Tr.entry(tc, "rebind");

		validateName(n);

		if (n.length == 1) {
			if (isNSBeanHome(n[0].id, o)) {
				Tr.exit(tc, "rebind");
				return;
			}

			// we are binding at the local context level

			// get string representation of object for db storage
			String ior = ((com.sun.rmi.corba.ORB) orb).object_to_string(o);

			int oType = 0;
			// define type of object being bound (object or reference)
			if ((n[0].kind != null) && (n[0].kind.equals("::Reference"))) {
				oType = 2; // "::Reference" bindings get the reference type
			}

			BindingBean b = new BindingBean(n[0].id, n[0].kind, contextId, ior,
					oType);

			// use rebind in datastore to insert new binding, removing old if
			// its there
			dataStore.rebind(b);

		} else {

			NameComponent[] oName = new NameComponent[1];

			// we are binding above the local context level
			((NamingContextOperations) getContext(n,
					oName)).rebind(oName, o);
		}

		Tr.exit(tc, "rebind");
	}

	/**
	 * Binds a context to this context based on the supplied name.
	 * 
	 * @param n
	 *            name to be bound.
	 * @param nc
	 *            context to bind to this context.
	 */
	public void bind_context(NameComponent[] n, NamingContext nc)
			throws NotFound, CannotProceed, InvalidName, AlreadyBound {
		Tr.entry(tc, "bind_context");

		validateName(n);

		if (nc == null) {
			Tr.exit(tc, "context == null");
			throw new CannotProceed(nc, n);
		}

		if (n.length == 1) {

			try {
				String ior = ((com.sun.rmi.corba.ORB) orb).object_to_string(nc);

				// define type of object being bound (1 indicates context)
				int oType = 1;

				// create new bindingBean to add to DB
				BindingBean binding_bean = new BindingBean(n[0].id, n[0].kind,
						contextId, ior, oType);

				// perform bind to insert
				dataStore.bind(binding_bean);

			} catch (DataStore.AlreadyBoundException ex) {
				Tr.exit(tc, "bind_context: Already bound");
				throw new AlreadyBound();
			}

		} else {

			NameComponent[] oName = new NameComponent[1];

			((NamingContextOperations) getContext(n,
					oName)).bind_context(oName, nc);
		}

		Tr.exit(tc, "bind_context");
	}

	/**
	 * Rebinds a context to this context based on the supplied name.
	 * 
	 * @param n
	 *            name to be bound.
	 * @param nc
	 *            context to bind to this context.
	 */
	public void rebind_context(NameComponent[] n, NamingContext nc)
			throws NotFound, CannotProceed, InvalidName {
		Tr.entry(tc, "rebind_context");

		validateName(n);

		if (nc == null) {
			Tr.exit(tc, "context == null");
			throw new CannotProceed(nc, n);
		}

		if (n.length == 1) {

			String ior = ((com.sun.rmi.corba.ORB) orb).object_to_string(nc);

			// define type of object being bound (1 indicates context)
			int oType = 1;

			BindingBean binding_bean = new BindingBean(n[0].id, n[0].kind,
					contextId, ior, oType);

			// perform rebind (doesn't throw AlreadyBound)
			dataStore.rebind(binding_bean);

		} else {

			NameComponent[] oName = new NameComponent[1];

			((NamingContextOperations) getContext(n,
					oName)).rebind_context(oName, nc);
		}

		Tr.exit(tc, "rebind_context");
	}

	/**
	 * Resolves a name in this context.
	 * 
	 * @param n
	 *            name to be resolved in this context. @returns object
	 *            associated with this name.
	 */
	public org.omg.CORBA.Object resolve(NameComponent[] n) throws NotFound,
			CannotProceed, InvalidName {
		if(tc.isEntryEnabled())Tr.entry(tc, "resolve: nameSize = " + n.length);

		validateName(n); // if problem, exception thrown

		org.omg.CORBA.Object o = null;

		if (n.length == 1) {
			// if resolving name of home, then return reference to local home
			// copy

			if (n[0].id.equals("BindingHome")) {
				return (org.omg.CORBA.Object) bindingHome;
			} else
			if (n[0].id.equals("ContextHome")) {
				return (org.omg.CORBA.Object) contextHome;
			} else
			if (n[0].id.equals("PropertyHome")) {
				return (org.omg.CORBA.Object) propertyHome;
			} else { // if a normal binding

				try {
					// create bindingBean to pass to datastore
					BindingBean b = new BindingBean(contextId, n[0].id,
							n[0].kind);
					// look up the binding in the datastore
					dataStore.resolve(b);

					if (!b.ior.startsWith("IOR:")) {
						try {
							o = (org.omg.CORBA.Object) servantManager
									.keyToObject(b.ior.getBytes());
						} catch (RemoteException ex) {
							o = null;
						}
					} else {
						o = orb.string_to_object(b.ior);
					}

					if (tc.isEventEnabled())
						Tr.event(tc, "resolve: " + "name = " + n[0].id
								+ " cname = " + contextId);

				} catch (DataStore.NotFoundException e) {
					Tr.exit(tc, "resolve: " + "Not found");
					throw new NotFound(NotFoundReason.not_object, n);
				}

			}
		} else {

			NameComponent[] oName = new NameComponent[1]; // out parameter
			o = ((NamingContextOperations) getContext(n,
					oName)).resolve(oName);
		}

		Tr.exit(tc, "resolve");
		return o;
	}

	/**
	 * Unbind a name in this context.
	 * 
	 * @param n
	 *            name to be removed from this context.
	 */
	public void unbind(NameComponent[] n) throws NotFound, CannotProceed,
			InvalidName {
		Tr.entry(tc, "unbind");

		validateName(n); // if name error, exceptions thrown

		if (n.length == 1) {
			try {
				// create bindingBean to use
				BindingBean b = new BindingBean(contextId, n[0].id, n[0].kind);
				// perform unbind via datastore
				dataStore.unbind(b);

			} catch (DataStore.NotFoundException e) {
				Tr.exit(tc, "unbind: " + "Not found");
				throw new NotFound(NotFoundReason.not_object, n);
			}

		} else {

			NameComponent[] oName = new NameComponent[1];

			((NamingContextOperations) getContext(n,
					oName)).unbind(oName);
		}

		Tr.exit(tc, "unbind");
	}

	/**
	 * Create a new context implementation object. Implemented by subclasses.
	 * 
	 */
	public abstract NamingContext new_context();

	/**
	 * Create a new context implementation object and bind it to this context
	 * under the supplied name.
	 * 
	 * @param n
	 *            name to be associated with this context. @returns newly
	 *            created context.
	 */
	public abstract NamingContext bind_new_context(NameComponent[] n)
			throws NotFound, CannotProceed, InvalidName, AlreadyBound;

	/**
	 * Destroy this context. Calls on the root context are ignored.
	 */
	public synchronized void destroy() throws NotEmpty {
		Tr.entry(tc, "destroy");

		if (contextId.equals(rootContextId)) {
			return;
		}

		try {
			dataStore.destroy(false);
			servantManager.unregisterContext(this);
		} catch (DataStore.NotEmptyException e) {
			Tr.exit(tc, "destroy: " + "Not empty");
			throw new NotEmpty();
		}

		Tr.exit(tc, "destroy");
	}

	/**
	 * List the bindings in this context.
	 * 
	 * @param how_many
	 *            maximum number of bindings to be returned.
	 * @param blh
	 *            an output parameter containing up to how_many bindings.
	 * @param bih
	 *            an output parameter containing any remaining bindings.
	 */
	public void list(int how_many, BindingListHolder blh, BindingIteratorHolder bih) {
		if(tc.isEntryEnabled())Tr.entry(tc, "list: " + how_many);

		Enumeration enumeration = dataStore.list();
		BindingIteratorImpl bi = new BindingIteratorImpl(orb, enumeration);

		bi.next_n(how_many, blh);
		BindingIterator ref = bi;
		bih.value = ref;

		Tr.exit(tc, "list");
	}

	protected void validateName(NameComponent[] n) throws InvalidName {
		Tr.entry(tc, "validateName");
		if (n.length == 0 || n[0].id == null || n[0].id.length() == 0) {
			Tr.exit(tc, "validateName: " + "Invalid name");
			throw new InvalidName();
		}
		Tr.exit(tc, "validateName");
	}

	/**
	 * Get a reference to the context implementation specified by the supplied
	 * name.
	 * 
	 * @param n
	 *            name used to retrieve the context. @returns the context
	 *            implementation associated with the supplied name.
	 */
	protected abstract org.omg.ExtendedNaming.NamingContext getContext(
			NameComponent[] n, NameComponent[] oName) throws NotFound,
			CannotProceed, InvalidName;

	/* ************************************************************************* */
	// Needed for the Naming Service to store its home copies
	protected boolean isNSBeanHome(String name, org.omg.CORBA.Object o) {
		if(tc.isEntryEnabled())Tr.entry(tc, "isNSBeanHome: " + name);

		if (name.equals("BindingHome")) {

			dataStore.setBindingHome((BindingHome) o);
			bindingHome = (BindingHome) o;
			Tr.exit(tc, "isNSBeanHome");
			return true;
		}
		if (name.equals("ContextHome")) {
			dataStore.setContextHome((ContextHome) o);
			contextHome = (ContextHome) o;
			Tr.exit(tc, "isNSBeanHome");
			return true;
		}
		if (name.equals("PropertyHome")) {
			dataStore.setPropertyHome((PropertyHome) o);
			propertyHome = (PropertyHome) o;
			Tr.exit(tc, "isNSBeanHome");
			return true;
		}
		Tr.exit(tc, "isNSBeanHome");
		return false;

	}

	public String getName() {
		return contextId;
	}

	// The context id serves as the object key
	public byte[] objectToKey() {
		return contextId.getBytes();
	}

}
