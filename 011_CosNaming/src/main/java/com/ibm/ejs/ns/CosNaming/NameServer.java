package com.ibm.ejs.ns.CosNaming;

import com.ibm.db2.jdbc.app.stdext.javax.sql.DataSource;
import com.ibm.ejs.ns.jndi.CNContextImpl;
import com.ibm.ejs.oa.EJSORB;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.ExtendedNaming.NamingContext;

/**
 * This is the main class implementing the server side Naming service. It
 * basically invokes other classes to help it 1) Start the bootstrap server 2)
 * Hook up the root context
 * 
 * 
 * @see com.ibm.ejs.ns.CosNaming.BootstrapServer
 */
public class NameServer {

	private static final TraceComponent tc = Tr.register(NameServer.class);
	private static javax.naming.Context rootContext = null;
	private static BootstrapServer bootServer = null;
	public static final String CONTEXT_FACTORY_CLASS = "com.ibm.ejs.ns.jndi.CNInitialContextFactory";
	
	/**
	 * Initialize the Naming service. Instantiate a bootstrap server on the well
	 * known port and start it listening. Create a naming context to be the root
	 * context and return it to JNDI.
	 * 
	 * @param _orb
	 *            ORB to be used by the naming service.
	 * @param isNameServer
	 *            true if this process hosts the name server.
	 * @param dataSource
	 *            data source holding the naming tables.
	 * @param dbSchema
	 *            schema of the naming tables.
	 * @param createDbTables
	 *            true if naming tables are to be attempted to be created prior
	 *            to start up.
	 * @return Root context of the server.
	 */
	public static javax.naming.Context init(ORB _orb, boolean isNameServer,
			DataSource dataSource, String dbSchema, boolean createDbTables) {
		com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) _orb;

		Properties sysProps = System.getProperties();
		sysProps.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY_CLASS);
		
		// set the system propertis to the updated set.
		System.setProperties(sysProps);
		
		if (!isNameServer) {
			try {
				rootContext = new InitialContext();
			} catch (NamingException ex) {
				Tr.fatal(tc, "Failed to get an initial naming context: {0}",
						new Object[] { ex });
			}
		} else {

			try {
				CreateNsTables.dbInit(dataSource, dbSchema, createDbTables);
			} catch (java.sql.SQLException ex) {
				// Throw away error after tracing it
				Tr.event(tc, "Initializing name service tables failed", ex);
			}

			try {

				// caching is enabled only if com.ibm.ejs.ns.useCache is set
				boolean enableCache = false;
				String c = System
						.getProperty("com.ibm.ejs.ns.useCache");
				if (c != null) {
					enableCache = true;
				}

				// create root context servant
				NamingContext initialRef = new ExtendedNamingImpl(orb, "/",
						enableCache, true);

				// the homes over the naming tables, where the bindings outlive
				// the server
				NSBeanHome homes = new NSBeanHome(orb, dataSource, dbSchema);
				String[] homeNames = { "BindingHome", "ContextHome", "PropertyHome" };
				for (int i = 0; i < homeNames.length; i++)
					initialRef.bind(new NameComponent[] { new NameComponent(homeNames[i], "") }, homes);

				// get root context object reference and convert to string
				String ior = ((com.sun.rmi.corba.ORB) orb).object_to_string(initialRef);

				// create a environment to pass to CNContextImpl object and
				// store
				// ior string as "NameService"
				Properties initialProps = new Properties();
				initialProps.put("NameService", ior);

				// Create JNDI context for root context
				Hashtable _env = new Hashtable();
				rootContext = new CNContextImpl(_env, orb, initialRef, true, "/");

				// Create the bootstrap server
				BootstrapServer initialBoot = bootServer = new BootstrapServer(orb,
						EJSORB.getBootstrapPort(), null, initialProps);

				// Start the bootstrap server
				try {
					if(tc.isEventEnabled())Tr.event(tc,
							"Starting bootstrap server on port " + EJSORB.getBootstrapPort());

					initialBoot.start();

					Tr.event(tc, "Bootstrap server is listening");

				} catch (org.omg.CORBA.SystemException ex) {
					Tr.fatal(tc, "Failed to start the Bootstrap server {0}",
							new Object[] { ex });
				}

			} catch (Exception e) {
				rootContext = null;
				Tr.fatal(tc, "Bootstrap server caught an exception {0}",
						new Object[] { e });
			}
		}

		return rootContext;
	}

	/**
	 * Stops the bootstrap server that init started, if any, and forgets the
	 * root context, the context servants and the bindings held in memory: a
	 * later init reads the names from its database.
	 */
	public static void shutdown() {
		if (bootServer != null)
			bootServer.stop();
		bootServer = null;
		rootContext = null;
		NamingContextImpl.servantManager = null;
		EJBDataStore.clear();
	}

	/**
	 * Helper routine to allow other routines to get the JNDI based 'root'
	 * context
	 * 
	 * @return javax.naming.Context Root JNDI context object
	 */
	public static javax.naming.Context getRootContext() {
		return rootContext;
	}

	// We won't allow instances of this class to be created since it is a utility
	// class.
	private NameServer() {
	}
}
