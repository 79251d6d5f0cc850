/*
 * Lists a naming context's bindings once, in the constructor, into a vector, then hands them out
 * one at a time, so the remote listing is finished before the first next. Each binding becomes a
 * pair through item, which a subclass can override to also look up the bound object.
 */
package com.ibm.ejs.ns.jndi;

import java.util.NoSuchElementException;
import java.util.Vector;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;

/**
 * Enumerates the names bound in a context, with the class names of their
 * objects (the kinds they were bound with).
 */
public class CNNameEnumeration implements NamingEnumeration {

	private static final int BATCH = 100;

	protected CNContextImpl _ctx;
	private Vector _bindings = new Vector();
	private int _next = 0;

	// Reads the whole listing of the context.
	public CNNameEnumeration(CNContextImpl ctx) {
		_ctx = ctx;
		BindingListHolder bl = new BindingListHolder();
		BindingIteratorHolder bi = new BindingIteratorHolder();
		// list returns up to BATCH bindings in bl and, when more exist, an iterator in bi for the
		// rest; for example, 250 bindings arrive as 100 here, then 100 and 50 from next_n, which
		// then returns false.
		ctx._thisNC.list(BATCH, bl, bi);
		add(bl.value);
		if (bi.value != null) {
			while (bi.value.next_n(BATCH, bl))
				add(bl.value);
			bi.value.destroy();
		}
	}

	private void add(Binding[] b) {
		for (int i = 0; i < b.length; i++)
			_bindings.addElement(b[i]);
	}

	// The pair for one binding.
	protected NameClassPair item(Binding b) throws NamingException {
		return new NameClassPair(b.binding_name[0].id, className(b));
	}

	protected String className(Binding b) {
		// A subcontext reports the context class; any other binding reports the kind of its first
		// name component.
		if (b.binding_type == BindingType.ncontext)
			return CNContextImpl.class.getName();
		return b.binding_name[0].kind;
	}

	public boolean hasMore() {
		return _next < _bindings.size();
	}

	public Object next() throws NamingException {
		if (!hasMore())
			throw new NoSuchElementException();
		return item((Binding) _bindings.elementAt(_next++));
	}

	public boolean hasMoreElements() {
		return hasMore();
	}

	public Object nextElement() {
		try {
			return next();
		} catch (NamingException e) {
			throw new NoSuchElementException(e.toString());
		}
	}

	public void close() {
		_next = _bindings.size();
	}
}
