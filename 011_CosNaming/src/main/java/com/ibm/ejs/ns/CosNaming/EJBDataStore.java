/*
 * Stores the bindings and properties of naming contexts in static memory tables, with one table of
 * bindings per context id and one table of property values keyed by context, binding and property
 * name. The bean homes are also static: once any are set, each write goes to the home first and
 * then to memory, and each read that misses memory falls back to the home. Any failure of a home
 * call other than the expected find and remove misses is thrown as a PERSIST_STORE system
 * exception. The lock on contexts guards the binding operations and the lock on properties guards
 * property writes.
 */
package com.ibm.ejs.ns.CosNaming;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.ejb.FinderException;

import org.omg.CORBA.PERSIST_STORE;

/**
 * The data store of a naming context. Bindings and properties are kept in
 * memory tables shared by all contexts; once the bean homes are set, every
 * write also goes through them, and what memory lacks is read from them.
 */
public class EJBDataStore implements DataStore {

	private static final TraceComponent tc = Tr.register(EJBDataStore.class);

	// context id -> (binding name -> BindingBean)
	private static Hashtable contexts = new Hashtable();
	// context id, binding name and property name -> Any
	private static Hashtable properties = new Hashtable();

	/**
	 * Shared by every store: a constructor given a non-null home, or a setter, replaces it for all
	 * contexts at once.
	 */
	private static BindingHome bindingHome;
	private static ContextHome contextHome;
	private static PropertyHome propertyHome;

	/**
	 * The context this store's bind check, resolve, unbind, destroy and list work on; store files
	 * a bean under the bean's own contextId.
	 */
	private String contextId;

	public EJBDataStore(String contextId, BindingHome bh, ContextHome ch, PropertyHome ph) {
		this.contextId = contextId;
		if (bh != null)
			bindingHome = bh;
		if (ch != null)
			contextHome = ch;
		if (ph != null)
			propertyHome = ph;
	}

	/**
	 * Empties only the memory tables; anything written through the homes stays there.
	 */
	static void clear() {
		contexts.clear();
		properties.clear();
	}

	// the binding table of a context, made on first use
	private static Hashtable bindings(String id) {
		// The same lock also guards the binding operations, and Java locks are reentrant, so calls
		// from inside those operations do not block.
		synchronized (contexts) {
			Hashtable t = (Hashtable) contexts.get(id);
			if (t == null) {
				t = new Hashtable();
				contexts.put(id, t);
			}
			return t;
		}
	}

	/**
	 * Returned rather than thrown so that callers write throw failed(e); PERSIST_STORE is
	 * unchecked, so it needs no throws clause.
	 */
	private static PERSIST_STORE failed(Exception e) {
		Tr.event(tc, "bean home call failed", e);
		return new PERSIST_STORE(e.toString());
	}

	// the stored binding of a name, or null
	private BindingBean find(String id, String name) {
		BindingBean b = (BindingBean) bindings(id).get(name);
		// A FinderException means the home holds no such binding, so it gives null like a memory
		// miss.
		if (b == null && bindingHome != null) {
			try {
				b = bindingHome.findByPrimaryKey(new BindingBean(id, name, null));
			} catch (FinderException e) {
				b = null;
			} catch (Exception e) {
				throw failed(e);
			}
		}
		return b;
	}

	private void store(BindingBean b, boolean replace) {
		// The home is written before memory, so a home failure throws before memory changes and
		// memory never holds a binding the home refused.
		if (bindingHome != null) {
			try {
				// Removing first keeps create from meeting an existing key; a missing binding is
				// not an error here.
				if (replace)
					removeFromHome(b);
				bindingHome.create(b);
			} catch (Exception e) {
				throw failed(e);
			}
		}
		bindings(b.contextId).put(b.name, b);
	}

	// removes a binding from the home; false if it held none
	private boolean removeFromHome(BindingBean key) throws java.rmi.RemoteException {
		try {
			bindingHome.remove(key);
			return true;
		} catch (javax.ejb.RemoveException e) {
			return false;
		}
	}

	public void populate() {
		// nothing is cached here
	}

	public void bind(BindingBean b) throws AlreadyBoundException {
		Tr.entry(tc, "bind", b.name);
		synchronized (contexts) {
			// The check and the store run under one lock, so two binds of one name through these
			// stores cannot both pass the check.
			if (find(contextId, b.name) != null)
				throw new AlreadyBoundException();
			store(b, false);
		}
		Tr.exit(tc, "bind");
	}

	public void rebind(BindingBean b) {
		Tr.entry(tc, "rebind", b.name);
		synchronized (contexts) {
			store(b, true);
		}
		Tr.exit(tc, "rebind");
	}

	public void create_context(String newId, String parentId, String name) throws AlreadyBoundException {
		Tr.entry(tc, "create_context", newId);
		synchronized (contexts) {
			if (find(parentId, name) != null)
				throw new AlreadyBoundException();
			if (contextHome != null) {
				try {
					contextHome.create(newId, parentId);
				} catch (Exception e) {
					throw failed(e);
				}
			}
			// For example, create_context("c2", "c1", "sub") binds "sub" in c1 with kind "", ior
			// "c2" and objectType 1.
			store(new BindingBean(name, "", parentId, newId, 1), false);
		}
		Tr.exit(tc, "create_context");
	}

	public void resolve(BindingBean b) throws NotFoundException {
		BindingBean found = find(contextId, b.name);
		if (found == null)
			throw new NotFoundException();
		b.ior = found.ior;
		b.objectType = found.objectType;
	}

	public void unbind(BindingBean b) throws NotFoundException {
		Tr.entry(tc, "unbind", b.name);
		synchronized (contexts) {
			boolean found = bindings(contextId).remove(b.name) != null;
			if (bindingHome != null) {
				try {
					// removeFromHome is called before the || test, so it always runs even when
					// memory already held the binding.
					found = removeFromHome(new BindingBean(contextId, b.name, null)) || found;
					if (found && propertyHome != null)
						propertyHome.remove(new PropertyBean(contextId, b.name, null, null));
				} catch (Exception e) {
					throw failed(e);
				}
			}
			if (!found)
				throw new NotFoundException();
			// the binding's properties go with it, so a new binding of the name starts without them
			String prefix = key(new PropertyBean(contextId, b.name, "", null));
			synchronized (properties) {
				for (Iterator i = properties.keySet().iterator(); i.hasNext();)
					if (((String) i.next()).startsWith(prefix))
						i.remove();
			}
		}
		Tr.exit(tc, "unbind");
	}

	public void destroy(boolean checkedForEmpty) throws NotEmptyException {
		Tr.entry(tc, "destroy", contextId);
		synchronized (contexts) {
			// list also counts bindings held only in the home; when checkedForEmpty is true the
			// check is skipped.
			if (!checkedForEmpty && list().hasMoreElements())
				throw new NotEmptyException();
			// Only this context's binding table is dropped; the binding that names this context in
			// its parent is not touched here.
			contexts.remove(contextId);
			if (contextHome != null) {
				try {
					contextHome.remove(contextId);
				} catch (Exception e) {
					throw failed(e);
				}
			}
		}
		Tr.exit(tc, "destroy");
	}

	public Enumeration list() {
		// bindings creates an empty table when none exists, so listing a context that is unknown
		// or destroyed gives an empty table in memory.
		Hashtable t = bindings(contextId);
		Vector v = new Vector();
		synchronized (contexts) {
			// Memory entries come first, then home entries whose name memory lacks, so a name held
			// in both appears once, as its memory copy; the result is a snapshot that later writes
			// do not change.
			v.addAll(t.values());
			if (bindingHome != null) {
				try {
					for (Enumeration e = bindingHome.findByContext(contextId); e.hasMoreElements();) {
						BindingBean b = (BindingBean) e.nextElement();
						if (!t.containsKey(b.name))
							v.addElement(b);
					}
				} catch (Exception e) {
					throw failed(e);
				}
			}
		}
		return v.elements();
	}

	public void setBindingHome(BindingHome home) {
		bindingHome = home;
	}

	public void setContextHome(ContextHome home) {
		contextHome = home;
	}

	public void setPropertyHome(PropertyHome home) {
		propertyHome = home;
	}

	private static String key(PropertyBean p) {
		// The NUL separators keep the parts of different names from running together in one key.
		return p.contextId + '\0' + p.bindingName + '\0' + p.propertyName;
	}

	public void set_property(PropertyBean p) {
		Tr.entry(tc, "set_property", p.propertyName);
		synchronized (properties) {
			if (propertyHome != null) {
				try {
					try {
						// A RemoveException only means there was nothing to replace; other
						// failures from the removal or the create reach the outer catch.
						propertyHome.remove(p);
					} catch (javax.ejb.RemoveException e) {
						// nothing to replace
					}
					propertyHome.create(p);
				} catch (Exception e) {
					throw failed(e);
				}
			}
			properties.put(key(p), p.value);
		}
		Tr.exit(tc, "set_property");
	}

	public void get_property(PropertyBean p) throws NotFoundException {
		// The read takes no lock of its own; the memory table is tried first and the home only on
		// a miss.
		p.value = (org.omg.CORBA.Any) properties.get(key(p));
		if (p.value == null && propertyHome != null) {
			try {
				p.value = propertyHome.findByPrimaryKey(p).value;
			} catch (FinderException e) {
				p.value = null;
			} catch (Exception e) {
				throw failed(e);
			}
		}
		if (p.value == null)
			throw new NotFoundException();
	}

	public void delete_property(PropertyBean p) throws NotFoundException {
		synchronized (properties) {
			boolean found = properties.remove(key(p)) != null;
			if (propertyHome != null) {
				try {
					propertyHome.remove(p);
					// A successful home removal counts as found even when memory held no value, so
					// NotFoundException comes only when both miss.
					found = true;
				} catch (javax.ejb.RemoveException e) {
					// not stored in the home
				} catch (Exception e) {
					throw failed(e);
				}
			}
			if (!found)
				throw new NotFoundException();
		}
	}
}
