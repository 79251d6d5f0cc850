package com.ibm.ejs.ns.jndi;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.ejs.oa.EJSORB;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.omg.ExtendedNaming.NamingContextHelper;

/**
 * Makes the initial JNDI context on the name server's root context. The root
 * is the "NameService" initial reference of the bootstrap server named by
 * java.naming.provider.url (iiop://host:port), or of the ORB's own bootstrap
 * server when no URL is given. The ORB is the one in java.naming.corba.orb,
 * else the server's ORB, else a new one.
 */
public class CNInitialContextFactory implements InitialContextFactory {

	private static final TraceComponent tc = Tr.register(CNInitialContextFactory.class);

	public Context getInitialContext(Hashtable env) throws NamingException {
		Tr.entry(tc, "getInitialContext");
		Hashtable myEnv = (env == null) ? new Hashtable() : (Hashtable) env.clone();

		ORB orb = (ORB) myEnv.get("java.naming.corba.orb");
		if (orb == null)
			orb = EJSORB.getORBInstance();
		if (orb == null)
			orb = EJSORB.init(new Properties());

		String url = (String) myEnv.get(Context.PROVIDER_URL);
		org.omg.CORBA.Object root;
		try {
			if (url == null)
				root = orb.resolve_initial_references("NameService");
			else
				root = orb.resolve_initial_references_remote("NameService", new String[] { url });
		} catch (Exception e) {
			NamingException nex = new NamingException("Cannot reach the name service at " + url);
			nex.setRootCause(e);
			throw nex;
		}
		if (root == null)
			throw new NamingException("Cannot reach the name service at " + url);

		Context ctx = new CNContextImpl(myEnv, orb, NamingContextHelper.narrow(root), true, "/");
		Tr.exit(tc, "getInitialContext");
		return ctx;
	}
}
