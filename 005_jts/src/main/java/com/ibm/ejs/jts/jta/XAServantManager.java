package com.ibm.ejs.jts.jta;

import com.ibm.ejs.jts.jta.factory.XAResourceInfo;
import com.ibm.ejs.jts.jta.portable.JTAXAResourceImpl;
import com.ibm.ejs.jts.jta.portable.PortableFactory;
import com.ibm.ejs.jts.jta.portable.PortableImpl;
import com.ibm.ejs.jts.jts.CoordinatorImpl;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Keeps the resource servant of each live branch, so a branch gets the same
 * servant each time it is asked for.
 */
public class XAServantManager
{
    private static final TraceComponent tc = Tr.register(XAServantManager.class);

    private static final XAServantManager instance = new XAServantManager();

    private final Hashtable servants = new Hashtable();

    /**
     * The XARminst of each resource that can complete the branches an
     * earlier run left in doubt, and the branches brought back from them.
     */
    private final Vector recoverable = new Vector();
    private final Vector recovered = new Vector();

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

    /**
     * xares can complete the branches an earlier run left in doubt; name
     * and info rebuild it, as for an XARminst.
     */
    public synchronized void addRecoverableResource(XAResource xares, String name, XAResourceInfo info)
    {
        recoverable.addElement(new XARminst(xares, name, info));
    }

    /**
     * New servants, set for recovery, for the branches of transaction gtid
     * that the recoverable resources hold in doubt.
     */
    public synchronized Vector recover(byte[] gtid)
    {
        Vector found = new Vector();
        for (int i = 0; i < recoverable.size(); i++) {
            XARminst xarm = (XARminst) recoverable.elementAt(i);
            Xid[] xids = inDoubt(xarm.getXAResource());
            for (int j = 0; j < xids.length; j++)
                if (xids[j].getFormatId() == CoordinatorImpl.FORMAT_ID
                    && Arrays.equals(xids[j].getGlobalTransactionId(), gtid)) {
                    XID xid = new XID(xids[j].getFormatId(), gtid, xids[j].getBranchQualifier());
                    JTAXAResourceImpl servant = (JTAXAResourceImpl) PortableFactory
                        .getPortable(xarm.getXAResourceFactoryClassName()).createJTAXAResource(xid, this);
                    servant.setXARminst(xarm);
                    servant.setRecovery();
                    servants.put(xid, servant);
                    recovered.addElement(xid);
                    found.addElement(servant);
                    Tr.event(tc, "Recovered servant", xid);
                }
        }
        return found;
    }

    /**
     * Roll back the branches in doubt of the transactions begun by applId
     * that recover did not bring back: they left no prepare record.
     */
    public synchronized void rollbackUnrecovered(byte[] applId)
    {
        for (int i = 0; i < recoverable.size(); i++) {
            XAResource xares = ((XARminst) recoverable.elementAt(i)).getXAResource();
            Xid[] xids = inDoubt(xares);
            for (int j = 0; j < xids.length; j++) {
                byte[] gtid = xids[j].getGlobalTransactionId();
                if (xids[j].getFormatId() != CoordinatorImpl.FORMAT_ID || gtid.length != applId.length + 4
                    || !Arrays.equals(Arrays.copyOf(gtid, applId.length), applId)
                    || recovered.contains(new XID(xids[j].getFormatId(), gtid, xids[j].getBranchQualifier())))
                    continue;
                try {
                    Tr.event(tc, "Rolling back", xids[j]);
                    xares.rollback(xids[j]);
                } catch (XAException e) {
                    Tr.warning(tc, "Cannot roll back a branch {0} {1}", new Object[] { xids[j], e });
                }
            }
        }
    }

    private static Xid[] inDoubt(XAResource xares)
    {
        try {
            Xid[] xids = xares.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
            return xids == null ? new Xid[0] : xids;
        } catch (XAException e) {
            Tr.warning(tc, "Cannot list the branches in doubt {0} {1}", new Object[] { xares, e });
            return new Xid[0];
        }
    }
}
