package com.ibm.ejs.jts.jts;

import com.ibm.ejs.jts.tran.Transaction;
import com.ibm.ejs.jts.tran.TransactionContextCallback;
import com.ibm.ejs.jts.tran.TransactionStateAdapter;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.Util;

import java.nio.ByteBuffer;
import java.util.Vector;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.InvalidControl;
import org.omg.CosTransactions.NotSubtransaction;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionAwareResource;
import org.omg.CosTransactions.SubtransactionsUnavailable;
import org.omg.CosTransactions.Synchronization;
import org.omg.CosTransactions.TransIdentity;
import org.omg.CosTransactions.otid_t;

/**
 * The Coordinator of one top-level transaction of the service.  Its
 * resources are kept by a ResourceVector, which the transaction calls back
 * before prepare and during resolution; its synchronizations are called
 * around the commit, or, for a subordinate, around its prepare and outcome.
 */
public class CoordinatorImpl extends LocalObject implements Coordinator, Jts.UnregisterResource
{
    private static final TraceComponent tc = Tr.register(CoordinatorImpl.class);

    /**
     * Format id of the transaction ids this service hands out.
     */
    public static final int FORMAT_ID = 0x4a545331;

    final Transaction t;
    private final otid_t otid;
    private ResourceVector resources;
    private final Vector syncs = new Vector();
    private volatile boolean rollbackOnly;
    private volatile boolean heuristic;

    /**
     * Null while the transaction is active, then the status of its completion.
     */
    private volatile Status status;

    CoordinatorImpl(Transaction t)
    {
        this.t = t;
        otid = new otid_t(FORMAT_ID, 0, transactionId(t));
        t.addCallback(9, new TransactionStateAdapter() {
            public void heuristicDamage(TransactionContextCallback callback) {
                Tr.event(tc, "Heuristic damage", CoordinatorImpl.this);
                heuristic = true;
            }
        });
    }

    /**
     * The start of this run: a logged service keeps its identity across
     * restarts and numbers its transactions from 1 again.
     */
    private static final long RUN = System.currentTimeMillis();

    /**
     * The transaction id: the service's identity, the start of the run, then
     * the local id.
     */
    static byte[] transactionId(Transaction t)
    {
        byte[] appl = t.service().self().getContents();
        return ByteBuffer.allocate(appl.length + 12).put(appl).putLong(RUN)
                         .putInt(t.localIdentifier()).array();
    }

    /**
     * Run the synchronizations' before_completion, then commit.  A failed
     * before_completion or a rollback-only mark rolls the transaction back.
     */
    void commit(boolean reportHeuristics) throws HeuristicMixed, HeuristicHazard
    {
        Tr.entry(tc, "commit", this);
        if (status != null)
            throw new TRANSACTION_ROLLEDBACK("Transaction is not active");
        beforeCompletion();
        if (rollbackOnly) {
            rollback();
            Tr.exit(tc, "commit: rolled back");
            throw new TRANSACTION_ROLLEDBACK("Transaction marked rollback only");
        }
        status = Status.StatusCommitting;
        // the commit returns the outcome of the whole tree, even with no resource here: its
        // local part is not resolved before the decision is logged and on its way
        t.requireDistributedOutcome(1);
        // a refused end leaves the transaction unresolved
        Status outcome = t.commit() == 0 ? outcome() : Status.StatusRolledBack;
        completed(outcome);
        if (outcome != Status.StatusCommitted) {
            Tr.exit(tc, "commit: rolled back " + t.getLocalState());
            throw new TRANSACTION_ROLLEDBACK("Transaction rolled back");
        }
        if (heuristic && reportHeuristics) {
            Tr.exit(tc, "commit: heuristic");
            if (resources != null && resources.hazard)
                throw new HeuristicHazard();
            throw new HeuristicMixed();
        }
        Tr.exit(tc, "commit");
    }

    void rollback()
    {
        Tr.entry(tc, "rollback", this);
        if (status != null && status != Status.StatusCommitting)
            throw new TRANSACTION_ROLLEDBACK("Transaction is not active");
        status = Status.StatusRollingBack;
        t.abort();
        completed(Status.StatusRolledBack);
        Tr.exit(tc, "rollback");
    }

    /**
     * A subordinate's family completes through the service's messages, not
     * through commit and rollback here: its synchronizations run before it
     * prepares, with its transaction on the thread, and after its outcome.
     */
    void subordinate(final Control control)
    {
        t.addCallback(2, new TransactionStateAdapter() {
            public void beforePrepare(TransactionContextCallback callback) {
                Control caller = Current.suspend();
                try {
                    Current.resume(control);
                    beforeCompletion();
                    Current.resume(caller);
                } catch (InvalidControl e) {
                }
                // the synchronizations wait for the outcome, even with no resource here
                t.requireDistributedOutcome(1);
                t.requireCompleteOutcome(1);
                if (rollbackOnly)
                    callback.abort();
            }
        });
        t.addCallback(5, new TransactionStateAdapter() {
            public void afterResolution(TransactionContextCallback callback) {
                completed(outcome());
            }
        });
    }

    /**
     * Run the synchronizations' before_completion; a failed one marks the
     * transaction rollback-only.
     */
    private void beforeCompletion()
    {
        for (int i = 0; i < syncs.size() && !rollbackOnly; i++) {
            try {
                ((Synchronization) syncs.elementAt(i)).before_completion();
            } catch (RuntimeException e) {
                Tr.event(tc, "before_completion failed", e);
                rollbackOnly = true;
            }
        }
    }

    /**
     * The outcome of the resolved transaction: 1 to 4 aborted or abandoned.
     * A commit resolves in any other state, as a read-only one before its
     * state changes, or a subordinate still prepared.
     */
    private Status outcome()
    {
        int state = t.getLocalState();
        return state >= 1 && state <= 4 ? Status.StatusRolledBack : Status.StatusCommitted;
    }

    private void completed(Status s)
    {
        status = s;
        // last registered first: the work a synchronization ends (a pooled connection) is begun
        // within the scope of one registered before it (the container's, which hands its beans on)
        for (int i = syncs.size() - 1; i >= 0; i--) {
            try {
                ((Synchronization) syncs.elementAt(i)).after_completion(s);
            } catch (Throwable e) {
                Tr.event(tc, "after_completion failed", e);
            }
        }
    }

    public Status get_status()
    {
        Status s = status;
        if (s != null)
            return s;
        return rollbackOnly ? Status.StatusMarkedRollback : Status.StatusActive;
    }

    public Status get_parent_status()
    {
        return get_status();
    }

    public Status get_top_level_status()
    {
        return get_status();
    }

    public boolean is_same_transaction(Coordinator c)
    {
        return c == this;
    }

    public boolean is_related_transaction(Coordinator c)
    {
        return c == this;
    }

    public boolean is_ancestor_transaction(Coordinator c)
    {
        return c == this;
    }

    public boolean is_descendant_transaction(Coordinator c)
    {
        return c == this;
    }

    public boolean is_top_level_transaction()
    {
        return true;
    }

    public int hash_transaction()
    {
        return t.localIdentifier();
    }

    public int hash_top_level_tran()
    {
        return t.localIdentifier();
    }

    public RecoveryCoordinator register_resource(Resource r) throws Inactive
    {
        Tr.entry(tc, "register_resource", r);
        if (status != null)
            throw new Inactive();
        synchronized (this) {
            if (resources == null)
                resources = new ResourceVector(t, Jts.current, Jts.perf);
            resources.addElement(r, Jts.orb);
        }
        Tr.exit(tc, "register_resource");
        return null;
    }

    public synchronized void unregister_resource(Resource r) throws Inactive
    {
        Tr.event(tc, "unregister_resource", r);
        if (status != null)
            throw new Inactive();
        if (resources != null)
            resources.removeElement(r);
    }

    public void register_synchronization(Synchronization sync) throws Inactive
    {
        if (status != null)
            throw new Inactive();
        syncs.addElement(sync);
    }

    public void register_subtran_aware(SubtransactionAwareResource r) throws NotSubtransaction
    {
        throw new NotSubtransaction();
    }

    public void rollback_only() throws Inactive
    {
        if (status != null)
            throw new Inactive();
        rollbackOnly = true;
    }

    public String get_transaction_name()
    {
        return Util.toHexString(otid.tid);
    }

    public Control create_subtransaction() throws SubtransactionsUnavailable
    {
        throw new SubtransactionsUnavailable();
    }

    public PropagationContext get_txcontext()
    {
        return new PropagationContext(0, new TransIdentity(this, null, otid),
                                      new TransIdentity[0], Jts.orb.create_any());
    }

    public String toString()
    {
        return "Coordinator " + get_transaction_name();
    }
}
