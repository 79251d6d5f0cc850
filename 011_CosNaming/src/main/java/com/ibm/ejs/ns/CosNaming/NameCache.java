package com.ibm.ejs.ns.CosNaming;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.rmi.PortableRemoteObject;

import org.omg.CosPropertyService.ConflictingProperty;

/**
 * This class represents an in-memory cache of Naming Service bindings. This
 * class maintains a cache of bindings for performance improvement when
 * performing name resolution. It delegates writes (everything but resolve) to
 * the underlying data store but maintains a cache of the bindings in memory.
 * 
 */
public class NameCache implements DataStore {

	private String contextId;
	private Hashtable namesTable;
	private DataStore ds;
	private static boolean homeInitialized;
	private boolean populated = false;

	private static final TraceComponent tc = Tr.register(NameCache.class);
	/**
	 * Instantiate a NameCache object.
	 * 
	 */

	public NameCache(String contextId, DataStore ds) {
		Tr.entry(tc, "NameCache");
		namesTable = new Hashtable();
		this.ds = ds;
		this.contextId = contextId;
		populated = false;
		Tr.exit(tc, "NameCache");
	}

	/**
	 * Populate the name cache. If no bean home has been set yet then nothing
	 * is done.
	 */
	public void populate() {
      Tr.entry(tc, "populate");

      if (!homeInitialized) {
         Tr.exit(tc, "populate");
         return;
      }

      Enumeration enumeration = ds.list();
      synchronized (namesTable) {
         while (enumeration.hasMoreElements()) {
            BindingBean bb = (BindingBean) PortableRemoteObject.narrow(enumeration.nextElement(), BindingBean.class);
            namesTable.put(bb.name, bb);
         }
      }

      populated = true;
      Tr.exit(tc, "populate");
   }

	/**
	 * Binds an object to this context based on the supplied name.
	 * 
	 * @param BindingBean
	 *            that defines the binding.
	 */
	public void bind(BindingBean b) throws AlreadyBoundException {
		Tr.entry(tc, "bind");

		ds.bind(b); // pass this to actual datastore

		synchronized (namesTable) {
			namesTable.put(b.name, b);
		}

		Tr.exit(tc, "bind");
	}

	/**
	 * Rebinds an object to this context based on the supplied name.
	 * 
	 * @param BindingBean
	 *            that defines the binding.
	 */
	public void rebind(BindingBean b) {
		Tr.entry(tc, "rebind");

		ds.rebind(b); // pass this to actual datastore

		synchronized (namesTable) {
			namesTable.remove(b.name);
			namesTable.put(b.name, b);
		}

		Tr.exit(tc, "rebind");
	}

	/**
	 * Bind a new context to this context based on the supplied name.
	 * 
	 * @param contextId
	 *            of the new context.
	 * @param parentId
	 *            of the new context.
	 * @param name
	 *            of the new context.
	 */
   public void create_context(String contextId, String parentId, String name) throws AlreadyBoundException {
      Tr.entry(tc, "create_context");
      ds.create_context(contextId, parentId, name);
      // the new context binding is not added to the name cache here, so the
      // cache no longer holds all bindings
      populated = false;
      Tr.exit(tc, "create_context");
   }
   
	/**
	 * Resolves a name in this context.
	 * 
	 * @param BindingBean
	 *            that defines the name to be resolved.
	 */
	public void resolve(BindingBean b) throws NotFoundException {
		Tr.entry(tc, "resolve");

		BindingBean bb = (BindingBean) namesTable.get(b.name);

		if (bb == null) {
			Tr.event(tc, "name not in NameCache");
			ds.resolve(b);

			synchronized (namesTable) {
				namesTable.put(b.name, b);
			}
		} else {
			b.ior = bb.ior;
			b.objectType = bb.objectType;
			Tr.event(tc, "name found in NameCache");
		}

		Tr.exit(tc, "resolve");
	}

	/**
	 * Unbind a name in this context.
	 * 
	 * @param BindingBean
	 *            that defines the name to be unbound.
	 */
	public void unbind(BindingBean b) throws NotFoundException {
		Tr.entry(tc, "unbind");

		ds.unbind(b); // pass this to actual datastore

		synchronized (namesTable) {
			namesTable.remove(b.name);
		}

		Tr.exit(tc, "unbind");
	}

	/**
	 * Destroy this context.
	 * 
	 * @throws NotEmptyException
	 */
	public void destroy(boolean checkedForEmpty) throws NotEmptyException {
		Tr.entry(tc, "destroy");

		// first check locally
		synchronized (namesTable) {
			if (!namesTable.isEmpty()) {
				throw new NotEmptyException();
			}
		}

		// if ok then destroy in the data store, which checks again unless the
		// cache holds all bindings
		ds.destroy(populated);

		Tr.exit(tc, "destroy");
	}

	/**
	 * List the bindings in this context.
	 * 
	 * @return An enumeration of bindings in this context. If there are no
	 *         bindings, returns an enumeration with no elements.
	 */
	public Enumeration list() {
		Tr.entry(tc, "list");

		if (!populated && homeInitialized)
			populate();

		// the cache holds only the bindings seen here until it is populated
		if (!populated) {
			Tr.exit(tc, "list");
			return ds.list();
		}

		Enumeration enumeration = null;
		synchronized (namesTable) {
			enumeration = namesTable.elements();
		}

		Tr.exit(tc, "list");
		return enumeration;
	}

	/**
	 * Set the home of the Bindings EJB so that it can be used to create new
	 * Bindings EJB's.
	 * 
	 * @param BindingHome
	 *            Home of the Bindings EJB.
	 */
	public void setBindingHome(BindingHome home) {
		Tr.entry(tc, "setBindingHome");
		ds.setBindingHome(home);
		homeInitialized = true;
		Tr.exit(tc, "setBindingHome");
	}

	/**
	 * Set the home of the Context EJB so that it can be used to create new
	 * Context EJB's.
	 * 
	 * @param ContextHome
	 *            Home of the Context EJB.
	 */
	public void setContextHome(ContextHome home) {
		Tr.entry(tc, "setContextHome");
		ds.setContextHome(home);
		homeInitialized = true;
		Tr.exit(tc, "setContextHome");
	}

	/**
	 * Set the home of the Property EJB so that it can be used to create new
	 * Property EJB's.
	 * 
	 * @param PropertyHome
	 *            Home of the Property EJB.
	 */
	public void setPropertyHome(PropertyHome home) {
		Tr.entry(tc, "setPropertyHome");
		ds.setPropertyHome(home);
		homeInitialized = true;
		Tr.exit(tc, "setPropertyHome");
	}

	/**
	 * Add or update the properties of a context.
	 * 
	 * @param PropertyBean
	 *            that defines the property.
	 */
	public void set_property(PropertyBean p) throws ConflictingProperty {
		Tr.entry(tc, "set_property");
		ds.set_property(p);
		Tr.exit(tc, "set_property");
	}

	/**
	 * Get the properties of a context.
	 * 
	 * @param PropertyBean
	 *            that defines the property.
	 */
	public void get_property(PropertyBean p) throws NotFoundException {
		Tr.entry(tc, "get_property");
		ds.get_property(p);
		Tr.exit(tc, "get_property");
	}

	/**
	 * Deletes the properties of a context.
	 * 
	 * @param PropertyBean
	 *            that defines the property.
	 */
	public void delete_property(PropertyBean p) throws NotFoundException {
		Tr.entry(tc, "delete_property");
		ds.delete_property(p);
		Tr.exit(tc, "delete_property");
	}

}
