/*
 * Creates and destroys the per-container object adapters, keeping each in a table by name. Every
 * adapter is a child of the ORB's root POA and shares its POA manager, which each creation
 * activates.
 */
package com.ibm.ejs.oa;

import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Hashtable;

import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * The server ORB's object resolver: makes an object adapter per container,
 * each a POA under the ORB's root POA.
 */
public class EJSRootObjectAdapter implements ObjectResolver {
    private static final TraceComponent tc = Tr.register(EJSRootObjectAdapter.class);

    /**
     * An entry is added only after its POA was made, so a failed creation leaves the table as it
     * was.
     */
    private Hashtable adapters = new Hashtable();

    public synchronized EJSObjectAdapter createObjectAdapter(String name, EJSServantManager servantManager)
        throws InvalidServantException {
        Tr.entry(tc, "createObjectAdapter", name);
        EJSObjectAdapter oa;
        try {
            // EJSORB.init must have run first, or getORBInstance returns null and the call fails.
            POA root = POAHelper.narrow(EJSORB.getORBInstance().resolve_initial_references("RootPOA"));
            root.the_POAManager().activate();
            oa = new EJSObjectAdapter(root, name, servantManager);
        } catch (Exception ex) {
            throw new InvalidServantException("Cannot create object adapter " + name, ex);
        }
        adapters.put(name, oa);
        Tr.exit(tc, "createObjectAdapter");
        return oa;
    }

    /**
     * An unknown name is ignored; a removed name can be created again.
     */
    public synchronized void destroyObjectAdapter(String name) {
        EJSObjectAdapter oa = (EJSObjectAdapter) adapters.remove(name);
        if (oa != null)
            oa.destroy();
    }
}
