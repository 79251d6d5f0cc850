/*
 * Serves an extended naming context whose bindings and properties live in the inherited data store
 * under this context's id. A name of one component is handled here directly. A longer name goes
 * through getContext, which resolves all components but the last to a target context; the same
 * operation is then called on that target with just the last component. Context ids come from
 * newContextId, one synchronized counter shared by all instances in the process.
 */
package com.ibm.ejs.ns.CosNaming;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;
import org.omg.CosPropertyService.ConflictingProperty;
import org.omg.ExtendedNaming.NamingContextHelper;

/**
 * The naming context servant: makes new contexts, finds the context of a
 * compound name and keeps the properties of bindings.
 */
public class ExtendedNamingImpl extends NamingContextImpl {

	private static final TraceComponent tc = Tr.register(ExtendedNamingImpl.class);
	/**
	 * Last id handed out; it is read and written only inside the synchronized newContextId, so ids
	 * stay strictly increasing in this process.
	 */
	private static long lastId = 0;

	public ExtendedNamingImpl(ORB orb, String id, boolean useNameCache, boolean populateOnCreate) {
		super(orb, id, useNameCache, populateOnCreate);
	}

	// A new context id, unique across restarts of the server.
	private static synchronized String newContextId() {
		long id = System.currentTimeMillis();
		// Two calls in the same millisecond, or a clock set back, would repeat an id. For example,
		// lastId 1000 and a clock reading of 1000 gives 1001.
		if (id <= lastId)
			id = lastId + 1;
		lastId = id;
		return Long.toString(id);
	}

	public NamingContext new_context() {
		Tr.entry(tc, "new_context");
		// This method itself writes nothing to the data store, and the servant is made with
		// populateOnCreate false.
		NamingContext nc = new ExtendedNamingImpl(orb, newContextId(), isNameCacheEnabled, false);
		Tr.exit(tc, "new_context");
		return nc;
	}

	public NamingContext bind_new_context(NameComponent[] n)
			throws NotFound, CannotProceed, InvalidName, AlreadyBound {
		Tr.entry(tc, "bind_new_context");
		validateName(n);

		NamingContext nc;
		if (n.length == 1) {
			String id = newContextId();
			try {
				// Records the new context under this context's id, using only the id field of the
				// component. A name already bound here raises AlreadyBound before any servant is
				// made.
				dataStore.create_context(id, contextId, n[0].id);
			} catch (DataStore.AlreadyBoundException e) {
				Tr.exit(tc, "bind_new_context: Already bound");
				throw new AlreadyBound();
			}
			nc = new ExtendedNamingImpl(orb, id, isNameCacheEnabled, false);
		} else {
			NameComponent[] oName = new NameComponent[1];
			nc = getContext(n, oName).bind_new_context(oName);
		}

		Tr.exit(tc, "bind_new_context");
		return nc;
	}

	/**
	 * Resolves all but the last component of n to a context, and returns the
	 * last component in oName[0].
	 */
	protected org.omg.ExtendedNaming.NamingContext getContext(NameComponent[] n, NameComponent[] oName)
			throws NotFound, CannotProceed, InvalidName {
		// Example: n = [a, b, c] gives path [a, b] and oName[0] = c. Callers in this class reach
		// here only with two or more components.
		NameComponent[] path = new NameComponent[n.length - 1];
		System.arraycopy(n, 0, path, 0, path.length);
		oName[0] = n[n.length - 1];

		org.omg.ExtendedNaming.NamingContext nc = null;
		try {
			nc = NamingContextHelper.narrow(resolve(path));
		} catch (BAD_PARAM e) {
			nc = null;
		}
		if (nc == null) {
			Tr.event(tc, "getContext: not a context");
			throw new NotFound(NotFoundReason.not_context, new NameComponent[] { path[path.length - 1], oName[0] });
		}
		return nc;
	}

	public void define_property(NameComponent[] n, String property_name, org.omg.CORBA.Any property_value)
			throws NotFound, CannotProceed, InvalidName, ConflictingProperty {
		Tr.entry(tc, "define_property", property_name);
		validateName(n);

		if (n.length == 1) {
			dataStore.set_property(new PropertyBean(contextId, n[0].id, property_name, property_value));
		} else {
			NameComponent[] oName = new NameComponent[1];
			getContext(n, oName).define_property(oName, property_name, property_value);
		}
		Tr.exit(tc, "define_property");
	}

	public org.omg.CORBA.Any get_property_value(NameComponent[] n, String property_name)
			throws NotFound, CannotProceed, InvalidName {
		Tr.entry(tc, "get_property_value", property_name);
		validateName(n);

		if (n.length > 1) {
			NameComponent[] oName = new NameComponent[1];
			return getContext(n, oName).get_property_value(oName, property_name);
		}

		// The value starts null; the result is p.value as get_property leaves it.
		PropertyBean p = new PropertyBean(contextId, n[0].id, property_name, null);
		try {
			dataStore.get_property(p);
		} catch (DataStore.NotFoundException e) {
			Tr.exit(tc, "get_property_value: Not found");
			throw new NotFound(NotFoundReason.missing_node, n);
		}
		Tr.exit(tc, "get_property_value");
		return p.value;
	}
}
