package com.ibm.ejs.jts.jta;

import com.ibm.db2.jdbc.app.stdext.javax.sql.XADataSource;
import com.ibm.ejs.cm.portability.JTAXADataSource;
import com.ibm.ejs.jts.jta.factory.JTAXAResourceFactory;
import com.ibm.ejs.jts.jta.factory.XAResourceInfo;
import com.ibm.ejs.jts.jts.Current;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;

import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;

/**
 * The JTA view of the thread's transaction, and the enlisting of the
 * connections of a data source in it.
 */
public class JTSXA
{
    private static final TraceComponent tc = Tr.register(JTSXA.class);

    /**
     * The TransactionImpl of each coordinator, until its transaction completes.
     */
    private static final Hashtable transactions = new Hashtable();

    /**
     * The XARminst of each enlisted XAResource.
     */
    private static final Hashtable xarminsts = new Hashtable();

    public static void registerXARminst(XARminst xarminst)
    {
        xarminsts.put(xarminst.getXAResource(), xarminst);
    }

    /**
     * Forget the transaction of coord and the resources enlisted in it.
     */
    public static void removeTransaction(Coordinator coord)
    {
        Tr.event(tc, "removeTransaction", coord);
        transactions.remove(coord);
        for (Enumeration e = xarminsts.elements(); e.hasMoreElements(); ) {
            XARminst x = (XARminst) e.nextElement();
            if (x.getCoordinator() == coord)
                xarminsts.remove(x.getXAResource());
        }
    }

    /**
     * The TransactionImpl of the thread's transaction, or null when the
     * thread has none.  The first call for a transaction registers the
     * TransactionImpl as its synchronization.
     */
    public static TransactionImpl getTransaction() throws SystemException
    {
        Control control = Current.get_control();
        if (control == null)
            return null;
        synchronized (transactions) {
            try {
                Coordinator coord = control.get_coordinator();
                TransactionImpl tx = (TransactionImpl) transactions.get(coord);
                if (tx == null) {
                    tx = new TransactionImpl(control, coord);
                    coord.register_synchronization(tx);
                    transactions.put(coord, tx);
                }
                return tx;
            } catch (Exception e) {
                Tr.event(tc, "getTransaction failed", e);
                throw new SystemException(e.toString());
            }
        }
    }

    /**
     * Enlist xar, a connection of xads, in the thread's transaction.  Returns
     * false when the thread has no transaction or the enlist fails.
     */
    public static boolean enlist(XAResource xar, XADataSource xads, int rmid, String user, String password)
    {
        Tr.entry(tc, "enlist " + rmid, xar);
        try {
            TransactionImpl tx = getTransaction();
            if (tx == null) {
                Tr.exit(tc, "enlist: no transaction");
                return false;
            }
            String factory = null;
            XAResourceInfo info = null;
            // The factory and its info let the resource be built again after a
            // resource manager failure.
            if (xads instanceof JTAXADataSource) {
                info = JTAXAResourceFactory.getXAResourceInfo((JTAXADataSource) xads, user, password);
                Class c = JTAXAResourceFactory.getXAResourceFactoryClass((JTAXADataSource) xads);
                if (c != null)
                    factory = c.getName();
            }
            boolean result = tx.enlistResource(xar, factory, info);
            Tr.exit(tc, "enlist " + result);
            return result;
        } catch (Exception e) {
            Tr.event(tc, "enlist failed", e);
            Tr.exit(tc, "enlist false");
            return false;
        }
    }

    /**
     * End the association of xar with the thread's transaction; it stays in
     * the transaction.  Returns false when that fails.
     */
    public static boolean delist(XAResource xar, int flag)
    {
        Tr.entry(tc, "delist " + Util.printFlag(flag), xar);
        try {
            TransactionImpl tx = getTransaction();
            boolean result = tx != null && tx.delistOnly(xar, flag);
            Tr.exit(tc, "delist " + result);
            return result;
        } catch (Exception e) {
            Tr.event(tc, "delist failed", e);
            Tr.exit(tc, "delist false");
            return false;
        }
    }
}
