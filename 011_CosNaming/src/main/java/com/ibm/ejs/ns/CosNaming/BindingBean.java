package com.ibm.ejs.ns.CosNaming;

/**
 * One binding of a naming context: a name, its kind, the context holding it
 * and the bound reference. objectType is 0 for an object, 1 for a context
 * (ior then holds the context id) and 2 for a reference.
 */
public class BindingBean implements java.io.Serializable {

	public String name;
	public String kind;
	public String contextId;
	public String ior;
	public int objectType;

	public BindingBean(String name, String kind, String contextId, String ior, int objectType) {
		this.name = name;
		this.kind = kind;
		this.contextId = contextId;
		this.ior = ior;
		this.objectType = objectType;
	}

	// Names a binding to look up or remove.
	public BindingBean(String contextId, String name, String kind) {
		this(name, kind, contextId, null, 0);
	}
}
