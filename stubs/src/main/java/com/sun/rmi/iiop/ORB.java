// Stands in for the RMI-IIOP runtime's IIOP ORB; the served ORB does the work, started from the fields a subclass parses.
package com.sun.rmi.iiop;

import java.util.Properties;

import org.glassfish.gmbal.ManagedObjectManagerFactory;
import org.omg.CORBA.ORBPackage.InvalidName;

public class ORB extends com.sun.rmi.corba.ORB
{
	protected String ORBInitialHost;
	protected String ORBServerHost;
	protected String appletHost;
	protected int ORBInitialPort = 900;
	protected int ORBServerPort = 0;
	// Chosen the way the served ORB chooses its own; the served ORB reads it through getTransientServerId.
	protected int transientServerId = (int) System.currentTimeMillis();
	protected ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
	protected com.sun.rmi.SubcontractRegistry subcontractRegistry;
	protected short partnerExtended;

	// Settings for the served ORB gathered before it starts.
	private Properties servedProps = new Properties();

	public void setPartnerExtended(short version)
	{
		partnerExtended = version;
	}

	public com.sun.rmi.SubcontractRegistry getSubcontractRegistry()
	{
		return subcontractRegistry;
	}

	public void setServedProperty(String key, String value)
	{
		servedProps.put(key, value);
	}

	// The served ORB's monitoring does not load on Java 17, so it is switched off.
	public void createORBManagedObjectManager()
	{
		mom = ManagedObjectManagerFactory.createNOOP();
	}

	// Starts the served ORB from the parsed host and port fields; a subclass whose
	// set_parameters does not call super calls this once its fields are set.
	public void startServedORB()
	{
		servedProps.put("org.omg.CORBA.ORBInitialHost", ORBInitialHost);
		servedProps.put("org.omg.CORBA.ORBInitialPort", String.valueOf(ORBInitialPort));
		servedProps.put("com.sun.corba.ee.ORBServerHost", ORBServerHost);
		servedProps.put("com.sun.corba.ee.ORBServerPort", String.valueOf(ORBServerPort));
		// On a fixed port, the persistent object adapters' references outlive a restart: they
		// name that port, and the port is the server id they are checked against.
		if (ORBServerPort != 0) {
			servedProps.put("com.sun.corba.ee.POA.ORBPersistentServerPort", String.valueOf(ORBServerPort));
			servedProps.put("org.omg.CORBA.ORBServerId", String.valueOf(ORBServerPort));
		}
		super.set_parameters(new String[0], servedProps);
	}

	// The served ORB's own versions of what a subclass overrides.
	public void exportServant(org.omg.CORBA.Object servant)
	{
		super.connect(servant);
	}

	public org.omg.CORBA.Object servedInitialReference(String id) throws InvalidName
	{
		return super.resolve_initial_references(id);
	}

	public String[] servedInitialServices()
	{
		return super.list_initial_services();
	}
}
