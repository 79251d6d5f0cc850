// Stands in for the ORB's plugin registry: it holds the plugins the ORB asks for by name.
package com.ibm.CORBA.iiop;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class PluginRegistry
{
	private com.sun.rmi.iiop.ORB orb;
	private Hashtable elements = new Hashtable();

	public PluginRegistry(com.sun.rmi.iiop.ORB orb)
	{
		this.orb = orb;
	}

	public void loadPrereqPlugins()
	{
		elements.put("com.ibm.CORBA.iiop.PropsParser", new PropsParser());
		elements.put("com.ibm.CORBA.iiop.SubcontractInit", new SubcontractInit(orb));
	}

	// Runs once the properties are parsed, so the served ORB starts here, with
	// the portable interceptors the properties name.
	public void loadPlugins()
	{
		elements.put("com.ibm.CORBA.iiop.ThreadPool", new ThreadPool());
		orb.setServedProperty("org.omg.PortableInterceptor.ORBInitializerClass." + RIInitializer.class.getName(), "");
		// the security service carries logins in every ORB
		orb.setServedProperty("org.omg.PortableInterceptor.ORBInitializerClass."
			+ com.ibm.ISecurityLocalObjectBasicAuthImpl.LoginInterceptor.class.getName(), "");
		Properties props = (Properties) elements.get("com.ibm.CORBA.iiop.PropsParser");
		for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.startsWith("org.omg.PortableInterceptor.ORBInitializerClass."))
				orb.setServedProperty(key, "");
		}
		orb.startServedORB();
	}

	public Object getElement(String name)
	{
		return elements.get(name);
	}
}
