package com.ibm.ejs.dbm.jdbcext;

import com.ibm.db2.jdbc.app.jta.javax.transaction.xa.XAResource;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Vector;

import javax.transaction.xa.XAException;

/**
 * Numbers resource managers: resources of the same resource manager get the same id.
 */
public class Rmid
{
    private static final TraceComponent tc = Tr.register(Rmid.class);

    // one resource per resource manager; its index is the id
    private static Vector known = new Vector();

    public static synchronized int getRmid(XAResource xaRes)
    {
        for (int i = 0; i < known.size(); i++) {
            try {
                if (xaRes.isSameRM((XAResource) known.elementAt(i)))
                    return i;
            } catch (XAException ex) {
                Tr.event(tc, "isSameRM failed", ex);
            }
        }
        known.addElement(xaRes);
        return known.size() - 1;
    }
}
