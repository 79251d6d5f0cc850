package com.ibm.ejs.jts.jta.onephase;

import com.ibm.ejs.jts.jta.WSResourceImplBase;
import com.ibm.ejs.jts.jta.XAReturnCodeHelper;
import com.ibm.ejs.jts.jta.XID;
import com.ibm.ejs.jts.jts.OnePhaseResource;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ffdc.FFDCFilter;

import javax.transaction.xa.XAException;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.Vote;
import org.omg.CosTransactions.otid_t;

public class OnePhaseResourceImpl
       extends WSResourceImplBase
       implements OnePhaseResource {
    //////////////////////////////////////////////////////////////////////
    // The OnePhaseResourceImpl implements OnePhaseResource (IDL) on top
    // of XAResource (JTA).  For convenience, I support both the
    // OnePhaseCommitParticipant (IDL) and Resource (IDL) APIs, but I
    // throw the appropriate "exception" on operations that are not
    // applicable.
    //////////////////////////////////////////////////////////////////////
    // traceing variables
    private static TraceComponent tc =
                Tr.register(OnePhaseResourceImpl.class);
    //
    // member variables
    //
    private otid_t otid = null;
	
    /**
     * Constructor.
     */
    public OnePhaseResourceImpl(OnePhaseXAResource xaRes, XID xid, otid_t otid, boolean laoEnabled) {
        // xaRes, xid and LAOEnabled are held by the base class. Only otid is stored in this class.
        if (tc.isEntryEnabled()) Tr.entry(tc, "OnePhaseResourceImpl", new Object[] { xaRes, xid, otid, new Boolean(laoEnabled)});

        this.xaRes = xaRes;
        this.xid = xid;
        this.otid = otid;
        this.LAOEnabled = laoEnabled; 
        
        if (tc.isEntryEnabled()) Tr.exit(tc, "OnePhaseResourceImpl");
    }

    /**
     * Commit the transaction.
     *
     * This is a 2PC API singature and 
     * is not supported for a 1 phase resource.
     * 
     * @exception <code>NotPrepared</code>
     *                always thrown, since a 1 phase resource is never prepared.
     */
    public final synchronized void commit()
        throws NotPrepared,
               HeuristicRollback,
               HeuristicHazard,
               HeuristicMixed
    {
        if (tc.isEntryEnabled()) Tr.entry(tc, "commit", xaRes);

        // completionPreinvoke still runs before the rejection, with the same value as prepare and
        // rollback.
        completionPreinvoke(536870912);

        // This is not a valid operation on a 1 phase OneResource. Throw out a waring.
        Tr.warning(tc, "WTRN0011_1PC_RESOURCE_DOES_NOT_SUPPORT_COMMIT");

        if (tc.isEntryEnabled()) Tr.exit(tc, "commit");
        // NotPrepared is always thrown, because this resource is only ever completed through
        // commit_one_phase.
        throw new NotPrepared();
    }

    /**
     * Commit the transaction.
     * 
     * @exception <code>HeuristicHazzard thrown</code> 
     *		Thrown when the resource reports a heuristic outcome.
     *
     * @exception <code>SystemException thrown</code> 
     *		Thrown when the resource reports any other error on commit.
     */
    public final synchronized void commit_one_phase()
        throws HeuristicHazard,
               SystemException
    {
        // Forward the request to the XA resource
        if (tc.isEntryEnabled())
            Tr.entry(tc, "commit_one_phase", new Object[] { this.xaRes, this.xid });

        // Commit passes a different value from the 2PC entry points, which all pass the same one.
        completionPreinvoke(67108864);

        try 
        {
            this.xaRes.commit(this.xid, true);
        } catch (XAException xaex) 
        {
            FFDCFilter.processException(xaex, "com.ibm.ejs.jts.jta.onephase.OnePhaseResourceImpl.commit_one_phase", "138", this);

            Tr.uncondEvent(tc,
                           "Encountered an XA resource error during an XA commit operation: error code: " + XAReturnCodeHelper.convertXACode(xaex.errorCode),
                           xaex);

            // All three heuristic outcomes are reported as HeuristicHazard, because that is the
            // only heuristic this method declares. A heuristic rollback or mixed result therefore
            // reaches the caller as a hazard.
            if (xaex.errorCode == XAException.XA_HEURRB) 
            {
                Tr.event(tc, "Resource raised XA_HEURRB. Converting to HeuristicHazard: ", xaRes);
                throw new HeuristicHazard();
            } 
            else if (xaex.errorCode == XAException.XA_HEURHAZ) 
            {
                Tr.event(tc, "Resource raised XA_HEURHAZ. Throwing a HeuristicHazard: ", xaRes);
                throw new HeuristicHazard();
            } 
            else if (xaex.errorCode == XAException.XA_HEURMIX) 
            {
                Tr.event(tc, "Resource raised XA_HEURMIX. Converting to HeuristicHazard: ", xaRes);
                throw new HeuristicHazard();
            } 
            else if (xaex.errorCode == XAException.XA_HEURCOM) 
            {
                Tr.event(tc, "Resource raised XA_HEURCOM. Transaction branch committed: ", xaRes);
            } 
            else if (xaex.errorCode == XAException.XAER_NOTA) 
            {
                Tr.event(tc, "ResourceManager does not recognize this xid: ", xid);
                throw new INTERNAL("ResourceManager does not recognize this xid");
            } 
            else if (xaex.errorCode >= XAException.XA_RBBASE &&
                     xaex.errorCode <= XAException.XA_RBEND) 
            {
                Tr.event(tc, "Transaction branch has been rolled back ", xaRes);
                throw new TRANSACTION_ROLLEDBACK("transaction branch rolled back.");
            } 
            else if (xaex.errorCode == XAException.XAER_RMERR) 
            {
                Tr.warning(tc, "WTRN0014_XAER_RMERR_ON_COMMIT", xaRes);
                throw new INTERNAL("XAER_RMERR");
            } 
            else if (xaex.errorCode == XAException.XAER_RMFAIL) 
            {
                Tr.warning(tc, "WTRN0071_XAER_RMFAIL_ON_COMMIT_ONE_PHASE", xaRes);
                throw new INTERNAL("XAER_RMFAIL");
            } 
            else 
            {
                Tr.warning(tc, "WTRN0081_UNEXPECTED_XA_ERROR_ON_COMMIT_ONE_PHASE " + XAReturnCodeHelper.convertXACode(xaex.errorCode));
                throw new INTERNAL("Encountered an XA commit error: " + XAReturnCodeHelper.convertXACode(xaex.errorCode));
            }
        } 
        catch (Exception excep) 
        {
            // This catch only sees exceptions raised by xaRes.commit itself, such as runtime
            // exceptions. The INTERNAL, HeuristicHazard and TRANSACTION_ROLLEDBACK thrown by the
            // XAException handler above are not caught here, so they reach the caller unchanged.
            FFDCFilter.processException(excep, "com.ibm.ejs.jts.jta.onephase.OnePhaseResourceImpl.commit_one_phase", "183", this);

            // catch all other exceptions.
            Tr.event(tc, "Exception caught: ", excep);
            // The original exception survives only as text in the message and in the FFDC record.
            throw new TRANSACTION_ROLLEDBACK("tx rollback due to connection commit error." + excep.toString());
        } 
        finally 
        {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "commit_one_phase");
        }
    }

    /**
     * Forget about this resource if it has taken a heuristic decision.
     * 
     * Since this is an invalid operation for a 1PC resource an appropriate
     * waring needs to be issued.
     */
    public final synchronized void forget() {
        // Unlike the other completion methods, forget does not call completionPreinvoke before
        // failing.
        if (tc.isEntryEnabled()) Tr.entry(tc, "forget");

        // Throw an INTERNAL exception back to the caller
        if (tc.isEntryEnabled()) Tr.exit(tc, "forget");
        throw new INTERNAL("Invalid call to forget.");
    }

    /**
     * This is the 2PC prepare() method.
     * It is not applicable to the 1PC resource so
     * throw INTERNAL to signify that invalid
     * Usage.
     */
    public final synchronized Vote prepare()
        throws HeuristicHazard,
               HeuristicMixed
    {
        if (tc.isEntryEnabled()) Tr.entry(tc, "prepare", xaRes);

        completionPreinvoke(536870912);

        // A failed prepare is logged and swallowed. Its error code never reaches the caller, who
        // gets the same INTERNAL as on success.
        try 
        {
            this.xaRes.prepare(this.xid);
        } catch (XAException xaex) 
        {
            FFDCFilter.processException(xaex, "com.ibm.ejs.jts.jta.onephase.OnePhaseResourceImpl.prepare", "239", this);
            // any error detected on the prepare method 
            // is indicative of failue
            Tr.uncondEvent(tc,
                           "Encountered an XA resource error during an XA prepare operation: error code: " + XAReturnCodeHelper.convertXACode(xaex.errorCode),
                           xaex);
        }

        // INTERNAL is thrown whatever the outcome of the prepare call
        if (tc.isEntryEnabled()) Tr.exit(tc, "prepare");
        throw new INTERNAL("XAException raised due to connection prepare error.");
    }

    /**
     *
     * Rollback the transaction.
     *
     * @exception <code>SystemException thrown</code> 
     *		Thrown when the resource reports an error on rollback.
     */
    public final synchronized void rollback()
        throws HeuristicCommit,
               HeuristicMixed,
               HeuristicHazard,
               SystemException
    {
        if (tc.isEntryEnabled()) Tr.entry(tc, "rollback", new Object[] { this.xaRes, this.xid });

        // The backend rollback is forwarded even though a 1PC resource is never prepared.
        completionPreinvoke(536870912);

        try 
        {
            // Forward the rollback to the backend
            this.xaRes.rollback(this.xid);
        } catch (XAException xaex) 
        {
            FFDCFilter.processException(xaex, "com.ibm.ejs.jts.jta.onephase.OnePhaseResourceImpl.rollback", "279", this);
            Tr.uncondEvent(tc,
                           "Encountered an XA resource error during an XA rollback operation: error code: " + XAReturnCodeHelper.convertXACode(xaex.errorCode),
                           xaex);
            // Every XAException code, heuristic ones included, is reported as INTERNAL, so the
            // declared heuristic exceptions are not raised from this body.
            throw new INTERNAL("XAException caught due to connection rollback error.");
        } finally 
        {
            // The exit trace is written on both the normal and the exceptional path.
            if (tc.isEntryEnabled())
                Tr.exit(tc, "rollback");
        }
    }

    /**
     * Destroy the Resource; nothing to do for a 1 phase resource.
     */
    public final synchronized void destroy() {
    }

    /**
     * otid is assigned only in the constructor, and this read is not synchronized, unlike the
     * completion methods.
     */
    public final otid_t otid() {
        return this.otid;
    }

    /**
     * Two OnePhaseResourceImpl instances are equal when they wrap equal XA resources.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        else if (obj instanceof OnePhaseResourceImpl)
        {
            // Only the wrapped XA resources are compared, so instances with different xids or
            // otids can still be equal.
            if (this.xaRes.equals(((OnePhaseResourceImpl)obj).xaRes))
                return true;
            else
                return false;
        }
        else
           return super.equals(obj);
    }
}
