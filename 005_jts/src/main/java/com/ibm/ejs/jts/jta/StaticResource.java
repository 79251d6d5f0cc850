package com.ibm.ejs.jts.jta;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import javax.transaction.RollbackException;

import org.omg.CosTransactions.Coordinator;

/**
 * Abstract resource that can be associated with and disassociated from
 * a transaction branch.
 */
public abstract class StaticResource
{
    /**
     * Subclasses bind this resource to the branch named by xid under the given coordinator.
     */
    public abstract void startAssociation(Coordinator coordinator, XID xid)
        throws RollbackException, IllegalResourceStateException, TransactionAssociationException;

    public abstract void endAssociation(int flags)
        throws IllegalResourceStateException, TransactionDisassociationException, RollbackException;

    public abstract XID getXID();

    /**
     * Trace component for StaticResource.
     *
     */
    private static final TraceComponent tc =
        Tr.register(StaticResource.class);

}
