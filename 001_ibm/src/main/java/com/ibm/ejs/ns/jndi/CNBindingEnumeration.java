package com.ibm.ejs.ns.jndi;

import javax.naming.NameClassPair;
import javax.naming.NamingException;

import org.omg.CosNaming.Binding;

/**
 * Enumerates the bindings of a context: each name with its class name and
 * the object bound to it.
 */
public class CNBindingEnumeration extends CNNameEnumeration {

	public CNBindingEnumeration(CNContextImpl ctx) {
		super(ctx);
	}

	protected NameClassPair item(Binding b) throws NamingException {
		return new javax.naming.Binding(b.binding_name[0].id, className(b), _ctx.doLookup(b.binding_name));
	}
}
