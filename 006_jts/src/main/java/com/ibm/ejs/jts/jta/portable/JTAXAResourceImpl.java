package com.ibm.ejs.jts.jta.portable;

import com.ibm.ejs.jts.jta.XARminst;
import com.ibm.ejs.jts.jta.XID;
import com.ibm.ejs.jts.jta.factory.XAResourceInfo;
import com.ibm.ejs.jts.jta.recovery.XAResourceListener;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.Vote;

/**
 * CORBA resource servant that drives one XA branch, identified by xid, through the XAResource
 * obtained from its XARminst. Every completion method releases the servant through destroy() once
 * the branch is finished.
 */
public class JTAXAResourceImpl extends
		org.omg.CosTransactions._SubtransactionAwareResourceImplBase
		implements JTAXAResource {

	protected XARminst xarm; // points to the XARminst object containing this XAResource

	protected XID xid; // the xid for this XAResource

	protected XAResource xaRes; // the wrapped XAResource

	/**
	 * Set once xa_end has been issued or the transaction is known to be rolled back.
	 */
	protected boolean xaended = false;

	/**
	 * True only between setXARminst() and destroy().
	 */
	protected boolean ready = false;

	/**
	 * Recovery skips ending the association and notifies listeners on destroy.
	 */
	protected boolean recovery = false;
	
	private boolean prepared = false;

	protected boolean completed = false;

	/**
	 * XARM_FAILED is the only value this class assigns.
	 */
	protected int state; // set to XARM_FAILED once the RM has failed

	protected final static int XARM_FAILED = 2;

	private com.ibm.ejs.jts.jta.XAServantManager sm = null; // ServantManager
															 // being used for
															 // this resource

	private final static com.ibm.ejs.ras.TraceComponent tc = com.ibm.ejs.ras.Tr
			.register(JTAXAResourceImpl.class);

	/**
	 * Stays null until the first listener is added.
	 */
	java.util.Vector resourceListeners;

	/**
	 * This constructor is normally called by XAServantManager to create an
	 * instance of this JTAXAResource-- after that the instance has to be
	 * initialized with an XARminst by calling setXARminst().
	 * 
	 * @param xid
	 *            XID the xid to be associated with this resource.
	 */
	JTAXAResourceImpl(XID xid) {
		// The instance is not ready until setXARminst() supplies the XARminst and its XAResource.
		com.ibm.ejs.ras.Tr.entry(tc, "JTAXAResourceImpl");
		this.xid = xid;

		com.ibm.ejs.ras.Tr.exit(tc, "JTAXAResourceImpl");
	}

	/**
	 * The coordinator calls this method to force a two-phase commit for this
	 * resource branch .
	 */
	public synchronized void commit() throws NotPrepared,
			HeuristicRollback, HeuristicHazard, HeuristicMixed,
			SystemException {
		com.ibm.ejs.ras.Tr.entry(tc, "commit");

		if (!ready) {

			com.ibm.ejs.ras.Tr.debug(tc, "JTAXAResource not ready yet.");
			com.ibm.ejs.ras.Tr.exit(tc, "commit");
			return;
		}

		com.ibm.ejs.ras.Tr.debug(tc, "xid is: ", xid);

		// A failed RM is only marked, not reconnected, when the failure happens. The reconnect is
		// deferred to the next completion call, and reconnectRM() throws TRANSIENT if the RM is
		// still down.
		if (state == XARM_FAILED) { // have failed in the past, try to
									// reconnect now in case the RM has
									// already recovered
			com.ibm.ejs.ras.Tr.debug(tc, "try to reconnect to RM");
			xaRes = reconnectRM();
		}

		try {

			com.ibm.ejs.ras.Tr.event(tc, "xa_commit(twophase) XAResource: ",
					xaRes);
			xaRes.commit(xid, false);
		}

		catch (XAException e) {

			// XA_HEURCOM is reported as a hazard rather than a clean commit. XAER_NOTA falls
			// through to the normal completion below.
			if (e.errorCode == XAException.XA_HEURRB)
				throw new HeuristicRollback(); // may be AlreadyRolledBack
			else if (e.errorCode == XAException.XA_HEURHAZ)
				throw new HeuristicHazard();
			else if (e.errorCode == XAException.XA_HEURMIX)
				throw new HeuristicMixed();
			else if (e.errorCode == XAException.XA_HEURCOM)
				throw new HeuristicHazard(); // normally should succeed in commit
											 // rather than commit again
			else if (e.errorCode == XAException.XA_RBPROTO)
				throw new NotPrepared(); // protocol error
			else if (e.errorCode == XAException.XAER_NOTA) {
				// this shouldn't happen; process exactly as success
				com.ibm.ejs.ras.Tr.event(tc,
						"RM does not know this xid: ", xid);
			} else if (e.errorCode == XAException.XAER_RMERR) {
				com.ibm.ejs.ras.Tr.warning(tc, "XAER_RMERR happens on: ", xaRes);
				throw new INTERNAL("XAER_RMERR");
			} else if (e.errorCode == XAException.XAER_RMFAIL) {

				com.ibm.ejs.ras.Tr.warning(tc, "XAER_RMFAIL on: ", xaRes);
				// we don't need to reconnect RM right at this point but instead set it
				// as failed. The reason is that the XAResource of this RM may have multiple
				// outstanding XAResource representatives in this JVM and we don't have a
				// way to figure out which one fails and where that's happened. So let the peer         
				// in propagation-upon-recovery drive us into reconnection.
				state = XARM_FAILED; 
				throw new TRANSIENT("XAER_RMFAIL");
			} else if (e.errorCode == XAException.XA_RETRY) { // retry later
				com.ibm.ejs.ras.Tr.exit(tc, "commit");
				throw new TRANSIENT("XA_RETRY");

			} else { // all other errors
				String err = "Encountered an XA commit error: " + e.errorCode;
				com.ibm.ejs.ras.Tr.warning(tc, err);
				com.ibm.ejs.ras.Tr.debug(tc, "Encountered an XA commit error: ", e);
				com.ibm.ejs.ras.Tr.exit(tc, "commit");
				throw new INTERNAL(err);
			}
		}

		// forget this subordinate
		xarm.completed(xid);

		completed = true;
		destroy();

		com.ibm.ejs.ras.Tr.exit(tc, "commit");
	}

	/**
	 * The coordinator calls this method to force the one-phase commit for this
	 * resource branch.
	 */
	public synchronized void commit_one_phase() throws HeuristicHazard,
			SystemException {
		com.ibm.ejs.ras.Tr.entry(tc, "commit_one_phase");

		if (!ready) {

			com.ibm.ejs.ras.Tr.debug(tc, "JTAXAResource not ready yet.");
			com.ibm.ejs.ras.Tr.exit(tc, "commit_one_phase");
			return;
		}

		// Outside recovery, the association is ended with TMSUCCESS before committing. That step
		// can throw TRANSACTION_ROLLEDBACK, and its false result is not checked here.
		com.ibm.ejs.ras.Tr.debug(tc, "xid is: ", xid);

		// in the recovery process there is no association to end,
		// so completionPreinvoke is skipped
		if (!recovery)
			completionPreinvoke(true);

		if (state == XARM_FAILED) { // have failed in the past, try to
									// reconnect now in case the RM has
									// already recovered
			com.ibm.ejs.ras.Tr.debug(tc, "try to reconnect to RM");
			xaRes = reconnectRM();
		}

		try {

			com.ibm.ejs.ras.Tr.event(tc, "xa_commit(onephase) XAResource: ",
					xaRes);
			xaRes.commit(xid, true);
		}

		catch (XAException e) {

			// commit_one_phase may only throw HeuristicHazard, so every heuristic outcome is
			// reported as that.
			if (e.errorCode == XAException.XA_HEURRB)
				throw new HeuristicHazard(); // may be AlreadyRolledBack
			else if (e.errorCode == XAException.XA_HEURHAZ)
				throw new HeuristicHazard();
			else if (e.errorCode == XAException.XA_HEURMIX)
				throw new HeuristicHazard();
			else if (e.errorCode == XAException.XA_HEURCOM)
				// the branch committed
				com.ibm.ejs.ras.Tr.event(tc, "RM has heuristically committed xid", xid);
			else if (e.errorCode == XAException.XAER_NOTA) {
				// this shouldn't happen
				com.ibm.ejs.ras.Tr.event(tc,
						"RM does not know this xid: ", xid);
				throw new org.omg.CORBA.INTERNAL("RM does not know this xid.");
			} else if (e.errorCode >= XAException.XA_RBBASE
					&& e.errorCode <= XAException.XA_RBEND) { // all others
																 // rollback
																 // errors
				xarm.completed(xid);
				// The RM has already rolled the branch back, so the branch is released before
				// TRANSACTION_ROLLEDBACK reports the outcome.
				completed = true;
				destroy();
				com.ibm.ejs.ras.Tr.exit(tc, "commit_one_phase");
				throw new org.omg.CORBA.TRANSACTION_ROLLEDBACK(
						"transaction branch rolled back.");
			} else if (e.errorCode == XAException.XAER_RMERR) {
				com.ibm.ejs.ras.Tr.warning(tc, "XAER_RMERR happens on: ", xaRes);
				com.ibm.ejs.ras.Tr.exit(tc, "commit_one_phase");
				throw new INTERNAL("XAER_RMERR");
			} else if (e.errorCode == XAException.XAER_RMFAIL) {
				com.ibm.ejs.ras.Tr.warning(tc, "XAER_RMFAIL on: ", xaRes);
				// we don't need to reconnect RM right at this point but instead set it
				// as failed. The reason is that the XAResource of this RM may have multiple
				// outstanding XAResource representatives in this JVM and we don't have a
				// way to figure out which one fails and where that's happened.                 
				state = XARM_FAILED;
				com.ibm.ejs.ras.Tr.exit(tc, "commit_one_phase");
				throw new TRANSIENT("XAER_RMFAIL");
			} else { // all others
				String err = "Encountered an XA commit error: " + e.errorCode;
				com.ibm.ejs.ras.Tr.warning(tc, err);
				com.ibm.ejs.ras.Tr.exit(tc, "commit_one_phase");
				throw new INTERNAL(err);
			}
		}

		// forget this subordinate
		xarm.completed(xid);

		completed = true;
		destroy();

		com.ibm.ejs.ras.Tr.exit(tc, "commit_one_phase");
	}

	/**
	 * The coordinator calls this method to indicate that the local context need
	 * no longer maintain any information about the transaction.
	 */
	public synchronized void forget() {
		com.ibm.ejs.ras.Tr.entry(tc, "forget");

		// callable whether or not the resource is ready, since an XID may be
		// only partially returned after recovery

		if (completed)
			return;

		// A completed resource has already been released, so forget() does nothing for it. On an
		// XA error, completed stays false and the resource stays registered, so a later forget()
		// can try again.
		try {
			com.ibm.ejs.ras.Tr.event(tc, "xa_forget() XAResource: ", xaRes);
			xaRes.forget(xid);
		} catch (XAException e) {
			com.ibm.ejs.ras.Tr.warning(tc,
					"Encountered an XA forget error: {0} {1}", new Object[] {
							new Integer(e.errorCode), e });
			com.ibm.ejs.ras.Tr.exit(tc, "forget");
			return;
		}

		xarm.completed(xid);

		completed = true;
		destroy();

		com.ibm.ejs.ras.Tr.exit(tc, "forget");
	}

	/**
	 * The coordinator calls this method to ask the resource to prepare to commit
	 * the transaction branch.
	 */
	public synchronized Vote prepare() throws HeuristicHazard,
			HeuristicMixed {
		int result = -1;
		com.ibm.ejs.ras.Tr.entry(tc, "prepare");
		com.ibm.ejs.ras.Tr.debug(tc, "xid is: ", xid);

		// If the association cannot be ended and the coordinator is inactive, the vote is rollback
		// and the RM is never asked to prepare.
		if (!completionPreinvoke(true))
			return org.omg.CosTransactions.Vote.VoteRollback;

		try {
			com.ibm.ejs.ras.Tr.event(tc, "xa_prepare() XAResource: ", xaRes);
			result = xaRes.prepare(xid);
			// Read by rollback() to decide how XAER_RMFAIL is handled.
			prepared = true;
		}

		catch (XAException e) {
			com.ibm.ejs.ras.Tr.error(tc, "xa_prepare() erorr: "
					+ e.errorCode, e);
			com.ibm.ejs.ras.Tr.exit(tc, "prepare returns: VoteRollback");
			return org.omg.CosTransactions.Vote.VoteRollback;
		}

		// XA_OK waits for the second phase. XA_RDONLY has no second phase, so the branch is
		// released right away.
		if (result == XAResource.XA_OK) {
			com.ibm.ejs.ras.Tr.exit(tc, "prepare returns: VoteCommit");
			return org.omg.CosTransactions.Vote.VoteCommit;
		} else if (result == XAResource.XA_RDONLY) {
			xarm.completed(xid); // Read-only: We can immediately 'forget' this
								 // guy.
			completed = true;
			destroy();
			com.ibm.ejs.ras.Tr.exit(tc, "prepare returns: VoteReadOnly");
			return org.omg.CosTransactions.Vote.VoteReadOnly;
		} else {
			// JTS will treat a non-commit vote as VoteRollback
			com.ibm.ejs.ras.Tr.exit(tc, "prepare returns: VoteRollback");
			return org.omg.CosTransactions.Vote.VoteRollback;
		}
	}

	/**
	 * The coordinator calls this method to inform that transaction branch is to
	 * roll back. Request includes the XID for the branch.
	 */
	public synchronized void rollback() throws HeuristicCommit,
			HeuristicMixed, HeuristicHazard, SystemException {
		com.ibm.ejs.ras.Tr.entry(tc, "rollback");

		if (!ready) {

			com.ibm.ejs.ras.Tr.debug(tc, "JTAXAResource not ready yet.");
			com.ibm.ejs.ras.Tr.exit(tc, "rollback");
			return;
		}
		// if this call is made from rollback_only, we should make sure that
		// we only do rollback_only for once.
		// we ensure this by not calling completionPreinvoke() in recovery case 
		if (!recovery)
			completionPreinvoke(false);

		if (state == XARM_FAILED) { // have failed in the past, try to
									// reconnect now in case the RM has
									// already recovered
			com.ibm.ejs.ras.Tr.debug(tc, "try to reconnect to RM");
			xaRes = reconnectRM();
		}

		try {
			com.ibm.ejs.ras.Tr.event(tc, "xa_rollback() XAResource: ", xaRes);
			xaRes.rollback(xid);
		} catch (XAException e) {

			// Each heuristic outcome is forgotten at the RM before it is reported. forget() takes
			// this object's lock again on the same thread, issues xa_forget because completed is
			// still false, and releases the servant.
			if (e.errorCode == XAException.XA_HEURCOM) {
				// The branch has been heuristically comitted, it's
				// more serious. The user should be notified to handle this.
				forget();
				throw new HeuristicCommit();
			} else if (e.errorCode == XAException.XA_HEURHAZ) {
				forget();
				throw new HeuristicHazard();
			} else if (e.errorCode == XAException.XA_HEURMIX) {
				forget();
				throw new HeuristicMixed();
			} else if (e.errorCode == XAException.XA_HEURRB) {
				com.ibm.ejs.ras.Tr.debug(tc, "RM has heuristically rolled back xid", xid);
				// something is wrong, but we'll forget about it
				forget();
				// a failed xa_forget leaves the branch to the completion below
				if (completed) {
					com.ibm.ejs.ras.Tr.exit(tc, "rollback");
					return;
				}
			} else if (e.errorCode == XAException.XAER_NOTA) {
				// Not in the RM's record. Treat like a success.
				com.ibm.ejs.ras.Tr.event(tc,
						"RM does not know this xid: ", xid);
				xarm.completed(xid);
				completed = true;
				destroy();
				com.ibm.ejs.ras.Tr.exit(tc, "rollback");
				return;
			} else if (e.errorCode >= XAException.XA_RBBASE
					&& e.errorCode <= XAException.XA_RBEND) {
				// RM has rolled back the txn. bracnh due to some error
				// To conform to OMG rollback semantics we treat it like success.
				xarm.completed(xid);
				completed = true;
				destroy();
				com.ibm.ejs.ras.Tr.exit(tc, "rollback");
				return;
			} else if (e.errorCode == XAException.XAER_RMFAIL) {

				com.ibm.ejs.ras.Tr.warning(tc, "XAER_RMFAIL on: ", xaRes);
				// An RM failure after prepare or during recovery leaves a branch the RM may still
				// hold, so the resource is marked failed and TRANSIENT asks the coordinator to
				// retry; the next call rebuilds xaRes through reconnectRM().
				if (prepared || recovery) {
					state = XARM_FAILED;
					com.ibm.ejs.ras.Tr.exit(tc, "rollback");
					throw new TRANSIENT("XAER_RMFAIL");
				} else {
					if (((com.ibm.ejs.ras.TraceElement)tc).isEventEnabled())
						com.ibm.ejs.ras.Tr.event(tc, "Unregistering resource following XAER_RMFAIL on xa_rollback");
					xarm.completed(xid);
					completed = true;
					destroy();
					com.ibm.ejs.ras.Tr.exit(tc, "rollback");
					return;

				}
			} else {
				String errStr = "Encountered an XA rollback error: "
						+ e.errorCode;
				com.ibm.ejs.ras.Tr.warning(tc, errStr);
				com.ibm.ejs.ras.Tr.exit(tc, "rollback");
				throw new INTERNAL(errStr);
			}
		}

		// xa_rollback returns success
		xarm.completed(xid);
		completed = true;
		destroy();
		com.ibm.ejs.ras.Tr.exit(tc, "rollback");
	}

	public synchronized void commit_subtransaction(Coordinator parent)
			throws org.omg.CORBA.SystemException {
		com.ibm.ejs.ras.Tr.entry(tc, "commit_subtransaction");
		com.ibm.ejs.ras.Tr.warning(tc,
				"Nested transactions are not supported");
		com.ibm.ejs.ras.Tr.exit(tc, "commit_subtransaction");
	}

	public synchronized void rollback_subtransaction()
			throws org.omg.CORBA.SystemException {
		com.ibm.ejs.ras.Tr.entry(tc, "rollback_subtransaction");
		com.ibm.ejs.ras.Tr.warning(tc,
				"Nested transactions are not supported");
		com.ibm.ejs.ras.Tr.exit(tc, "rollback_subtransaction");
	}

	/**
	 * Get this resource's XID. The XID is converted as OTID.
	 */
	public org.omg.CosTransactions.otid_t getGlobalTID() {
		com.ibm.ejs.ras.Tr.entry(tc, "getGlobalTID");
		byte[] gid = xid.getGlobalTransactionId();

		// Create a copy to prevent unintentional updates on xid.
		byte[] tid = new byte[gid.length];
		System.arraycopy(gid, 0, tid, 0, gid.length);

		// The branch qualifier is left out: bqual_length is 0, so tid carries only the global id.
		// For example, a 16-byte global id gives a 16-byte tid with bqual_length 0.
		org.omg.CosTransactions.otid_t otid = new org.omg.CosTransactions.otid_t(
				xid.getFormatId(), 0, tid);
		com.ibm.ejs.ras.Tr.exit(tc, "getGlobalTID");
		return otid;
	}

	/**
	 * Until this is called, commit, commit_one_phase and rollback return without contacting the
	 * RM.
	 */
	public void setXARminst(XARminst xarm) {
		com.ibm.ejs.ras.Tr.entry(tc, "setXARminst");
		this.xarm = xarm;
		this.xaRes = xarm.getXAResource();
		// A servant brought back after a restart has no XAResource until reconnectRM builds one.
		if (xaRes == null)
			state = XARM_FAILED;
		ready = true;
		sm.export(this, xarm);
		com.ibm.ejs.ras.Tr.exit(tc, "setXARminst");
	}

	public void setRecovery() {
		com.ibm.ejs.ras.Tr.entry(tc, "setRecovery");
		this.recovery = true;
		com.ibm.ejs.ras.Tr.exit(tc, "setRecovery");
	}

	public void setServantManager(com.ibm.ejs.jts.jta.XAServantManager sm) {
		this.sm = sm;
	}

	public XID getXID() {
		return xid;
	}

	/**
	 * The list is created on the first add. Duplicates are kept, and each entry is notified once
	 * by recoveryCompleted().
	 */
	public synchronized void addXAResourceListener(XAResourceListener xarl) {
		com.ibm.ejs.ras.Tr.entry(tc, "addResourceListener", this);
		if (resourceListeners == null)
			resourceListeners = new java.util.Vector();
		resourceListeners.addElement(xarl);
	}

	/**
	 * When a Servant is no longer needed (i.e., transaction is completely
	 * finished), the Servant should be returned back to the ServantManager, so
	 * that the Servant can be reused.
	 */
	protected void destroy() {
		// Recovery listeners are told first, then the servant is returned to the servant manager.
		// sm must be set before any completion, because it is used unconditionally here. Clearing
		// ready turns later commit and rollback calls into no-ops.
		com.ibm.ejs.ras.Tr.entry(tc, "destroy");
		if (recovery)
			recoveryCompleted();
		sm.destroy(xid);
		ready = false; // Servant is retired, pool it.

		com.ibm.ejs.ras.Tr.exit(tc, "destroy");
	}

	/**
	 * Ends the thread association at most once; xaended keeps a second call from issuing another
	 * end. Returns true once the association is ended, including when the transaction was already
	 * rolled back. Any other failure marks the transaction rollback-only and throws
	 * TRANSACTION_ROLLEDBACK. Returns false only when the coordinator is no longer active.
	 */
	protected boolean completionPreinvoke(boolean commit) throws org.omg.CORBA.TRANSACTION_ROLLEDBACK {

		com.ibm.ejs.ras.Tr.entry(tc, "completionPreinvoke with: " + commit);
		if (xaended) { // The xa_end has already been issued
			com.ibm.ejs.ras.Tr.exit(tc, "completionPreinvoke");
			return true;
		}

		org.omg.CosTransactions.CoordinatorOperations coord;
		coord = xarm.getCoordinator();

		try {
			int kind = commit ? XAResource.TMSUCCESS : XAResource.TMFAIL;
			xarm.endAssociation(kind);
		} catch (javax.transaction.RollbackException rse) {
			// A RollbackException means the association is already over, so it counts as ended and
			// is not retried.
			xaended = true;
			com.ibm.ejs.ras
					.Tr.event(tc,	"transaction has been rollbacked", rse);
		} catch (Exception e) {
			com.ibm.ejs.ras.Tr.event(tc, "Exception caught {0}",
					new Object[] { e });
			try {
				coord.rollback_only();
			} catch (org.omg.CosTransactions.Inactive ina) {
				com.ibm.ejs.ras.Tr.event(tc,
						"JTS Exception caught {0}", new Object[] { ina });
				com.ibm.ejs.ras.Tr.exit(tc, "completionPreinvoke");
				return false;
			}
			com.ibm.ejs.ras.Tr.event(tc,
					"Transaction has been marked as rollback_only.");
			com.ibm.ejs.ras.Tr.exit(tc, "completionPreinvoke");
			throw new org.omg.CORBA.TRANSACTION_ROLLEDBACK(
					"Transaction marked as rollback_only.");
		}
		xaended = true;
		com.ibm.ejs.ras.Tr.exit(tc, "completionPreinvoke");
		return true;
	}

	/**
	 * Reached only from destroy() when the resource was set up for recovery.
	 */
	protected void recoveryCompleted() {
		com.ibm.ejs.ras.Tr.entry(tc, "recoveryCompleted");
		if (resourceListeners == null) {
			com.ibm.ejs.ras.Tr.exit(tc, "recoveryCompleted");
			return;
		}
		Object listener = null;
		for (int i = 0; i < resourceListeners.size(); i++) {
			listener = resourceListeners.elementAt(i);
			((com.ibm.ejs.jts.jta.recovery.XAResourceListener) listener)
					.recoveryCompleted();
		}
		com.ibm.ejs.ras.Tr.exit(tc, "recoveryCompleted");
	}

	/**
	 * Builds a fresh XAResource from the factory class named by xarm, using its no-argument
	 * constructor. XAResourceNotAvailableException becomes TRANSIENT so the caller can retry; any
	 * other failure becomes INTERNAL. With a null or empty factory name, null is returned.
	 */
	protected javax.transaction.xa.XAResource reconnectRM()
			throws org.omg.CORBA.SystemException {
		com.ibm.ejs.ras.Tr.entry(tc, "reconnectRM");
		javax.transaction.xa.XAResource xares = null;
		String xaFactory = xarm.getXAResourceFactoryClassName();
		XAResourceInfo xarInfo = xarm.getXAResourceInfo();

		com.ibm.ejs.jts.jta.factory.XAResourceFactory factory = null;
		if (xaFactory != null && !xaFactory.equals("")) {
			try {
				factory = (com.ibm.ejs.jts.jta.factory.XAResourceFactory) Class
						.forName(xaFactory).newInstance();
				xares = factory.getXAResource(xarInfo);
			} catch (com.ibm.ejs.jts.jta.factory.XAResourceNotAvailableException xnae) {
				com.ibm.ejs.ras.Tr.event(tc,
						"Still unable to reconnect to the RM", xnae);
				throw new org.omg.CORBA.TRANSIENT(
						"Still unable to reconnect to RM");
			} catch (Exception e) {
				com.ibm.ejs.ras.Tr.event(tc, "Can not create XAResource object",
						e);
				throw new org.omg.CORBA.INTERNAL("Can not reconnect to RM");
			}
		}
		com.ibm.ejs.ras.Tr.exit(tc, "reconnectRM");
		return xares;
	}

	/**
	 * Two servants are equal when they wrap equal XAResources; otherwise equality falls back to
	 * the superclass.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o instanceof JTAXAResourceImpl && xaRes != null)
			return xaRes.equals(((JTAXAResourceImpl) o).xaRes);
		else
			return super.equals(o);
	}

}
