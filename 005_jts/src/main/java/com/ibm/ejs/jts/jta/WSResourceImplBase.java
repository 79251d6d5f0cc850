package com.ibm.ejs.jts.jta;

import com.ibm.ejs.jts.jta.onephase.OnePhaseXAResource;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.omg.CosTransactions._ResourceImplBase;

/**
 * Base of the resource servants that drive one branch xid of an XAResource.
 */
public abstract class WSResourceImplBase extends _ResourceImplBase
{
    private static final TraceComponent tc = Tr.register(WSResourceImplBase.class);

    protected XID xid;
    protected XAResource xaRes;
    protected boolean LAOEnabled;

    /**
     * 0 while the branch may be associated, 1 once its association is ended.
     */
    protected int state;

    /**
     * End the branch association with flags before the first completion
     * call; a one-phase resource has none.  Returns false when xa_end fails.
     */
    protected boolean completionPreinvoke(int flags)
    {
        if (state != 0 || xaRes instanceof OnePhaseXAResource)
            return true;
        try {
            xaRes.end(xid, flags);
        } catch (XAException e) {
            Tr.event(tc, "xa_end failed: " + XAReturnCodeHelper.convertXACode(e.errorCode), e);
            return false;
        }
        state = 1;
        return true;
    }
}
