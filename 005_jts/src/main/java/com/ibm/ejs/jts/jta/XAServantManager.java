package com.ibm.ejs.jts.jta;

import com.ibm.ejs.jts.jta.portable.PortableImpl;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * Keeps the resource servant of each live branch, so a branch gets the same
 * servant each time it is asked for.
 */
public class XAServantManager
{
    private static final TraceComponent tc = Tr.register(XAServantManager.class);

    private static final XAServantManager instance = new XAServantManager();

    private final Hashtable servants = new Hashtable();

    public static XAServantManager getInstance()
    {
        return instance;
    }

    /**
     * The servant of branch xid, built through portable the first time.
     */
    public synchronized Object getJTAXAResourceObject(XID xid, Object portable)
        throws RemoteException
    {
        Object servant = servants.get(xid);
        if (servant == null) {
            servant = ((PortableImpl) portable).createJTAXAResource(xid, this);
            servants.put(xid, servant);
            Tr.event(tc, "New servant", xid);
        }
        return servant;
    }

    /**
     * The branch xid is finished; its servant goes.
     */
    public synchronized void destroy(XID xid)
    {
        Tr.event(tc, "destroy", xid);
        servants.remove(xid);
    }
}
