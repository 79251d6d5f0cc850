// Stands in for the ORB's initial references client; the served ORB's resolvers do the work.
package com.ibm.CORBA.iiop;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.omg.CORBA.ORBPackage.InvalidName;

import com.sun.corba.ee.spi.resolver.ResolverDefault;

public class InitialNamingClient
{
	private com.sun.rmi.iiop.ORB orb;
	private int initialServicesPort;
	private URL servicesURL;

	public InitialNamingClient(com.sun.rmi.iiop.ORB orb)
	{
		this.orb = orb;
	}

	public void setInitialServicesPort(int port)
	{
		initialServicesPort = port;
	}

	// A properties file of name=IOR entries, consulted before the served ORB.
	public void setServicesURL(URL url)
	{
		servicesURL = url;
	}

	public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName
	{
		String ior = servicesFromURL().getProperty(id);
		if (ior != null)
			return orb.string_to_object(ior);
		return orb.servedInitialReference(id);
	}

	public String[] list_initial_services()
	{
		Set names = new HashSet(servicesFromURL().stringPropertyNames());
		names.addAll(java.util.Arrays.asList(orb.servedInitialServices()));
		return (String[]) names.toArray(new String[names.size()]);
	}

	// Asks the bootstrap service at host:port; null when it does not know id.
	public org.omg.CORBA.Object resolve_initial_references(String id, String host, int port)
	{
		return ResolverDefault.makeBootstrapResolver(orb, host, port).resolve(id);
	}

	public String[] getInitialServices(String host, int port)
	{
		Set names = ResolverDefault.makeBootstrapResolver(orb, host, port).list();
		return (String[]) names.toArray(new String[names.size()]);
	}

	private Properties servicesFromURL()
	{
		Properties services = new Properties();
		if (servicesURL != null) {
			try {
				InputStream in = servicesURL.openStream();
				try {
					services.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				System.err.println(e);
			}
		}
		return services;
	}
}
