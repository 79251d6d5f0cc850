package com.ibm.ejs.ns.CosNaming;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.rmi.RemoteException;
import java.util.Hashtable;

import org.omg.CORBA.BAD_OPERATION;

/**
 * Keeps the naming context servants of this server by context id, and makes
 * the servant of a stored context when it is first asked for.
 */
public class NSServantManager {

	private static final TraceComponent tc = Tr.register(NSServantManager.class);

	private ORB orb;
	private Hashtable servants = new Hashtable();

	public NSServantManager(ORB orb) {
		this.orb = orb;
	}

	public void registerContext(NamingContextImpl nc) {
		servants.put(nc.getName(), nc);
	}

	// Forgets the context and takes its servant off the ORB.
	public void unregisterContext(NamingContextImpl nc) {
		servants.remove(nc.getName());
		try {
			orb.disconnect(nc);
		} catch (BAD_OPERATION e) {
			// never connected
		}
	}

	/**
	 * Returns the servant of the context whose id is the key.
	 */
	public synchronized Object keyToObject(byte[] key) throws RemoteException {
		String id = new String(key);
		Object servant = servants.get(id);
		if (servant == null) {
			if (tc.isEventEnabled())
				Tr.event(tc, "making servant for context " + id);
			servant = new ExtendedNamingImpl(orb, id, NamingContextImpl.isNameCacheEnabled, true);
		}
		return servant;
	}
}
