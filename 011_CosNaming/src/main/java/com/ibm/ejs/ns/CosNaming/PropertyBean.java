package com.ibm.ejs.ns.CosNaming;

/**
 * One property of a binding: the context and binding it belongs to, its name
 * and its value.
 */
public class PropertyBean {

	public String contextId;
	public String bindingName;
	public String propertyName;
	public org.omg.CORBA.Any value;

	public PropertyBean(String contextId, String bindingName, String propertyName, org.omg.CORBA.Any value) {
		this.contextId = contextId;
		this.bindingName = bindingName;
		this.propertyName = propertyName;
		this.value = value;
	}
}
