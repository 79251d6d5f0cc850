package com.ibm.ejs.ns.CosNaming;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * Answers initial reference requests on the bootstrap port. It runs its own
 * ORB listening on that port, since an ORB that serves its own bootstrap
 * port blocks on its own requests.
 */
public class BootstrapServer {

	private static final TraceComponent tc = Tr.register(BootstrapServer.class);

	private ORB orb;
	private int port;
	private Properties initialRefs;
	private ORB bootORB;

	/**
	 * @param orb the server's ORB
	 * @param port the bootstrap port
	 * @param file not read: the references come from initialRefs
	 * @param initialRefs service name -> stringified reference
	 */
	public BootstrapServer(ORB orb, int port, File file, Properties initialRefs) {
		this.orb = orb;
		this.port = port;
		this.initialRefs = initialRefs;
	}

	// Starts the bootstrap ORB and registers each initial reference with it.
	public void start() throws InvalidName {
		Tr.entry(tc, "start");
		Properties p = new Properties();
		p.put("org.omg.CORBA.ORBClass", orb.getClass().getName());
		p.put("com.ibm.CORBA.ListenerPort", String.valueOf(port));
		if (orb.getLocalHost() != null)
			p.put("com.ibm.CORBA.LocalHost", orb.getLocalHost());
		bootORB = (ORB) org.omg.CORBA.ORB.init(new String[0], p);

		for (Enumeration e = initialRefs.keys(); e.hasMoreElements();) {
			String id = (String) e.nextElement();
			bootORB.register_initial_reference(id, bootORB.string_to_object(initialRefs.getProperty(id)));
		}
		Tr.exit(tc, "start");
	}

	// Stops the bootstrap ORB, freeing the port.
	public void stop() {
		if (bootORB != null)
			bootORB.destroy();
	}
}
