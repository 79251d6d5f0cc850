/*
 * Drives one XAResource through xa_start and xa_end for one transaction branch, keeping the
 * branch's state in the ResourceState for that resource so each call can pick its flags and refuse
 * illegal moves. initialize fetches the PortableImpl that says whether the resource can join or
 * suspend. startAssociation records the coordinator and xid, refuses a transaction headed for
 * rollback, then starts, resumes or joins. endAssociation suspends or ends that xid, and completed
 * drops its state; both association methods work under ResourceState's lock for the resource.
 */
package com.ibm.ejs.jts.jta;

import com.ibm.ejs.jts.jta.factory.XAResourceInfo;
import com.ibm.ejs.jts.jta.portable.PortableFactory;
import com.ibm.ejs.jts.jta.portable.PortableImpl;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import javax.transaction.RollbackException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorOperations;
import org.omg.CosTransactions.Status;

/**
 * One XAResource enlisted in one transaction: it starts and ends the
 * resource's association with the transaction's branch, keeping the state
 * of the branch in the resource's ResourceState.
 */
public class XARminst extends StaticResource
{
    private static final TraceComponent tc = Tr.register(XARminst.class);

    private final XAResource xares;
    private final String name;
    private final XAResourceInfo info;
    private PortableImpl portable;
    private XID xid;
    private CoordinatorOperations coord;

    /**
     * Set once the branch has been started; a later start joins it.
     */
    private boolean started;

    /**
     * @param name the class name of the factory that can build xares again,
     *             or null
     */
    public XARminst(XAResource xares, String name, XAResourceInfo info)
    {
        this.xares = xares;
        this.name = name;
        this.info = info;
    }

    /**
     * Ready this instance for branch bqual: find what the resource supports.
     */
    public void initialize(int bqual, boolean implicit, Object data)
    {
        Tr.event(tc, "initialize " + bqual, xares);
        // bqual, implicit and data are only traced. portable must be set here before a second
        // startAssociation or a TMSUSPEND end, the only paths that read it.
        portable = PortableFactory.getPortable(name);
    }

    public Object getPortable()
    {
        return portable;
    }

    public XAResource getXAResource()
    {
        return xares;
    }

    public XID getXID()
    {
        return xid;
    }

    public CoordinatorOperations getCoordinator()
    {
        return coord;
    }

    public String getXAResourceFactoryClassName()
    {
        return name;
    }

    public XAResourceInfo getXAResourceInfo()
    {
        return info;
    }

    /**
     * The branch xid is finished: its state goes.
     */
    public void completed(XID xid)
    {
        Tr.event(tc, "completed", xid);
        // A null xares, as in a recovery instance, or a resource with no ResourceState leaves
        // nothing to remove.
        ResourceState rs = xares == null ? null : ResourceState.getResourceState(xares);
        if (rs != null)
            rs.removeState(xid);
    }

    /**
     * Associate the resource with branch xid of coordinator's transaction:
     * start it, resume it when suspended, or join it when it was ended.
     */
    public void startAssociation(Coordinator coordinator, XID xid)
        throws RollbackException, IllegalResourceStateException, TransactionAssociationException
    {
        Tr.entry(tc, "startAssociation", xid);
        // coord and xid are recorded before any check, so even a refused start leaves getXID and
        // endAssociation pointing at this branch.
        coord = (CoordinatorOperations) coordinator;
        this.xid = xid;
        Status s = coord.get_status();
        // A transaction marked for, or already in, rollback is refused before the resource is
        // touched, so no xa_start is issued.
        if (s == Status.StatusMarkedRollback || s == Status.StatusRolledBack || s == Status.StatusRollingBack) {
            Tr.exit(tc, "startAssociation: rolled back");
            throw new RollbackException();
        }
        // The state for xid is created first so the lookup under the lock below finds one.
        ResourceState.createResourceStateIfNec(xares, xid);
        ResourceState.lock(xares);
        try {
            ResourceState rs = ResourceState.getResourceState(xares);
            int state = rs.getState(xid);
            // Already active means already associated; returning here still runs the finally,
            // which unlocks.
            if (state == ResourceState.XARESOURCE_ACTIVE)
                return;
            if (state == ResourceState.XARESOURCE_ROLLBACKED)
                throw new RollbackException();
            if (state == ResourceState.XARESOURCE_FAILED || !rs.chkResourceStateBeforeStart(xid))
                throw new IllegalResourceStateException(Util.printState(state));
            // On the first start, with started false, the flags stay TMNOFLAGS; a suspended branch
            // gets TMRESUME. A branch started before and ended with TMSUCCESS gets TMJOIN when the
            // resource supports join, else TMNOFLAGS again.
            int flags = XAResource.TMNOFLAGS;
            if (state == ResourceState.XARESOURCE_SUSPENDED)
                flags = XAResource.TMRESUME;
            else if (started && portable.supportXAJoin())
                flags = XAResource.TMJOIN;
            try {
                Tr.event(tc, "xa_start " + Util.printFlag(flags), xares);
                xares.start(xid, flags);
            } catch (XAException e) {
                Tr.event(tc, "xa_start failed", e);
                // Codes from XA_RBBASE to XA_RBEND mean the resource rolled the branch back.
                // Recording ROLLBACKED makes each later start or end throw RollbackException;
                // other codes leave the state unchanged.
                if (e.errorCode >= XAException.XA_RBBASE && e.errorCode <= XAException.XA_RBEND) {
                    rs.updateState(xid, ResourceState.XARESOURCE_ROLLBACKED);
                    throw new RollbackException();
                }
                throw new TransactionAssociationException("xa_start failed: " + e.errorCode);
            }
            rs.updateState(xid, ResourceState.XARESOURCE_ACTIVE);
            started = true;
        } finally {
            ResourceState.unlock(xares);
            Tr.exit(tc, "startAssociation");
        }
    }

    /**
     * End the association with flags.  A branch not associated is left alone;
     * a suspend the resource does not support ends the branch instead.
     */
    public void endAssociation(int flags)
        throws IllegalResourceStateException, TransactionDisassociationException, RollbackException
    {
        Tr.entry(tc, "endAssociation " + Util.printFlag(flags), xid);
        // With no xid this instance was never started, and a false lock means no state to end;
        // either way no xa_end is sent.
        if (xid == null || !ResourceState.lock(xares)) {
            Tr.exit(tc, "endAssociation: no state");
            return;
        }
        try {
            ResourceState rs = ResourceState.getResourceState(xares);
            int state = rs.getState(xid);
            if (state == ResourceState.XARESOURCE_ROLLBACKED)
                throw new RollbackException();
            if (state == ResourceState.XARESOURCE_FAILED)
                throw new IllegalResourceStateException(Util.printState(state));
            // A branch not associated, such as one already ended with TMSUCCESS, needs no second
            // xa_end.
            if (state != ResourceState.XARESOURCE_ACTIVE && state != ResourceState.XARESOURCE_SUSPENDED)
                return;
            if (flags == XAResource.TMSUSPEND && state == ResourceState.XARESOURCE_SUSPENDED)
                return;
            // Without suspend support the branch is ended with TMSUCCESS, so it becomes
            // NOTASSOCIATED and the next start joins or starts afresh instead of resuming.
            if (flags == XAResource.TMSUSPEND && !portable.supportXASuspend())
                flags = XAResource.TMSUCCESS;
            try {
                Tr.event(tc, "xa_end " + Util.printFlag(flags), xares);
                xares.end(xid, flags);
            } catch (XAException e) {
                Tr.event(tc, "xa_end failed", e);
                if (e.errorCode >= XAException.XA_RBBASE && e.errorCode <= XAException.XA_RBEND) {
                    rs.updateState(xid, ResourceState.XARESOURCE_ROLLBACKED);
                    throw new RollbackException();
                }
                // Any other failure marks the branch FAILED, after which both start and end throw
                // IllegalResourceStateException.
                rs.updateState(xid, ResourceState.XARESOURCE_FAILED);
                throw new TransactionDisassociationException("xa_end failed: " + e.errorCode);
            }
            // The new state follows the flags actually sent: TMSUSPEND gives SUSPENDED, TMFAIL
            // gives ROLLBACKED, and TMSUCCESS gives NOTASSOCIATED.
            rs.updateState(xid, flags == XAResource.TMSUSPEND ? ResourceState.XARESOURCE_SUSPENDED
                           : flags == XAResource.TMFAIL ? ResourceState.XARESOURCE_ROLLBACKED
                           : ResourceState.XARESOURCE_NOTASSOCIATED);
        } finally {
            ResourceState.unlock(xares);
            Tr.exit(tc, "endAssociation");
        }
    }
}
