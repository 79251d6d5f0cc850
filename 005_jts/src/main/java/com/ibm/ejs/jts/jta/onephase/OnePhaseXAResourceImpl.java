/*
 * Adapts a plain JDBC Connection to the XAResource interface for one-phase work only. commit and
 * rollback go straight to the connection and ignore the Xid, and any SQLException is rethrown as
 * an XAException. start, end, prepare, forget and recover do nothing but throw XAER_PROTO, and
 * two-phase commit requests are refused the same way. Transaction timeouts are not supported.
 */
package com.ibm.ejs.jts.jta.onephase;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class OnePhaseXAResourceImpl implements OnePhaseXAResource
{
    private Connection con;

    /**
     * All commits and rollbacks for the lifetime of this object run on this single connection.
     */
    public OnePhaseXAResourceImpl(Connection con)
    {
        this.con = con;
    }

    // Attribute to hold Tr class information.
    private static TraceComponent tc = Tr.register(OnePhaseXAResourceImpl.class);

    public void commit (Xid xid, boolean onePhase) throws XAException
    {
        Tr.entry(tc, "commit");

	// A two-phase commit is refused before the connection is touched, because no prepare can ever
	// have happened here.
	if (!onePhase) {
	    Tr.exit(tc, "commit");
	    throw new XAException(XAException.XAER_PROTO);
	}

	try {

	    con.commit();
	}
	catch (SQLException ex) {

	    Tr.warning(tc, "SQLException caught due to connection commit error: {0}", ex);

	    throw new XAException("SQLException caught due to connection commit error.");
	}
	finally {

	    Tr.exit(tc, "commit");
	}
    }

    public void end(Xid xid, int flags) throws XAException
    {
        Tr.entry(tc, "end");
        Tr.warning(tc, "This should NOT happen.");
        Tr.exit(tc, "end");

	throw new XAException(XAException.XAER_PROTO);
    }

    public void forget(Xid xid) throws XAException
    {
        Tr.entry(tc, "forget");
        Tr.warning(tc, "This should NOT happen.");
        Tr.exit(tc, "forget");

	throw new XAException(XAException.XAER_PROTO);
    }

    public int getTransactionTimeout() throws XAException
    {
        // No timeout is tracked, since setTransactionTimeout never stores one.
        return -1;
    }

    public boolean isSameRM(XAResource xares) throws XAException
    {
        // Returns false for any argument, itself included, so no other resource is ever reported
        // as the same resource manager.
        return false;
    }

    public int prepare(Xid xid) throws XAException
    {
        Tr.entry(tc, "prepare");
        Tr.warning(tc, "This should NOT happen.");

        Tr.exit(tc, "prepare");

	throw new XAException(XAException.XAER_PROTO);
    }

    public Xid[] recover(int flag) throws XAException
    {
        Tr.entry(tc, "recover");
        Tr.warning(tc, "This should NOT happen.");
        Tr.exit(tc, "recover");

	throw new XAException(XAException.XAER_PROTO);
    }

    public void rollback(Xid xid) throws XAException
    {
        Tr.entry(tc, "rollback");

	try {

	    con.rollback();
	}
	catch (SQLException ex) {

	    Tr.warning(tc, "SQLException caught due to connection rollback error: {0}", ex);

	    throw new XAException("SQLException caught due to connection commit error.");
	}
	finally {

	    Tr.exit(tc, "rollback");
	}
    }

    public boolean setTransactionTimeout(int transactionTimeout) throws XAException
    {
        // False tells the caller that the timeout was not set.
        return false;
    }

    public void start(Xid xid, int flags) throws XAException
    {
        Tr.entry(tc, "start");
        Tr.warning(tc, "This should NOT happen.");
        Tr.exit(tc, "start");

	throw new XAException(XAException.XAER_PROTO);
    }
}
