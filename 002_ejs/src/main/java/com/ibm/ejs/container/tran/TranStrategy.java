package com.ibm.ejs.container.tran;

import com.ibm.ejs.EJSException;
import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.jts.jts.Jts;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.rmi.RemoteException;

import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Current;
import org.omg.CosTransactions.InvalidControl;

/**
 * Base for per-attribute transaction handling. preInvoke returns GLOBAL_TX or LOCAL_TX and calls
 * s.setTx(true) only when it began a transaction; postInvoke and handleException complete only
 * such transactions.
 */
abstract class TranStrategy {
	protected static TraceComponent tc = Tr.register(TranStrategy.class);
	

	protected static final int GLOBAL_TX = 1;
	protected static final int LOCAL_TX = 2;

	protected TransactionControlImpl txCtrl;

	/**
	 * Status value from get_status() that currentTransactionExists treats as no transaction on the
	 * thread.
	 */
	static final int NO_TRANSACTION_STATUS = 6;

	protected TranStrategy(TransactionControlImpl txCtrl) {
		this.txCtrl = txCtrl;
	}

	abstract int preInvoke(BeanId beanId, EJSDeployedSupport s) throws RemoteException;

	void postInvoke(BeanId beanId, EJSDeployedSupport s) throws RemoteException {
		if (!s.getTx()) {
			return; // nothing to do if there was no action taken in preInvoke
		}

		// Commits only if nothing marked the transaction rollback-only during the call; otherwise
		// it is rolled back at once.
		if (!s.getCurrentTx().getRollbackOnly()) {
			commit(); // commit transaction
		} else {
			// transaction has been marked for rollback
			rollback(true);
		}
	}

	void handleException(BeanId beanId, EJSDeployedSupport s) throws RemoteException {
		// exception type 1 is handled like a normal completion
		if (s.getExceptionType() == 1) {
			postInvoke(beanId, s);
			return;
		}

		// A transaction begun here is rolled back at once. A caller's transaction is only marked
		// rollback-only, and the caller is told through TransactionRolledbackException. With no
		// transaction, nothing is done.
		if (s.getTx()) {
			rollback(true); // force rollback
		} else if (currentTransactionExists()) { // global transaction exists
			Tr.event(tc, "handleException: rolling back transaction", s.getException());
		
			rollback(false); // mark for rollback

			throw new TransactionRolledbackException();
		}
	}

	/**
	 * Return true if there is a current transaction context on this thread,
	 * else false.
	 */
	final boolean currentTransactionExists() {
		return txCtrl.txService.get_status().value() != NO_TRANSACTION_STATUS;
	}

	/**
	 * Start new global transaction.
	 */
	final void begin(EJSDeployedSupport s) throws RemoteException {
		try {
			// The timeout must be set before begin so that it applies to the new transaction.
			txCtrl.txService.set_timeout(txCtrl.txLifetime);
			txCtrl.txService.begin(); // begin new transaction
			Tr.event(tc, "Transaction begun");
			// Set only after begin succeeds, so a failed begin never leads to a commit or rollback
			// later.
			s.setTx(true);
		} catch (Exception ex) {
			Tr.event(tc, "Begin failed", ex);
			throw new TransactionRequiredException();
		}
	}

	/**
	 * Start local-only transaction.
	 */
	final void beginLocal(EJSDeployedSupport s) throws RemoteException {
		Control tx;
		try {
			Current currTx = txCtrl.txService;
			tx = Jts.localOnePhaseTransaction(currTx);
			// Resuming the new local Control makes it current on the thread, so the bean's
			// resources enlist in it.
			currTx.resume(tx);
			Tr.event(tc, "Local-only transaction begun");
			s.setTx(true);
		} catch (Exception ex) {
			Tr.event(tc, "Begin local failed", ex);
			throw new EJSException("", ex);
		}
	}

	/**
	 * Commit transaction.
	 */
	final void commit() throws RemoteException {
		try {
			txCtrl.txService.commit(false); // Don't report heuristic failures.
			Tr.event(tc, "Transaction committed");
		} catch (Exception ex) {
			Tr.event(tc, "Commit failed", ex);
			// Any commit failure reaches the caller as a rollback.
			throw new TransactionRolledbackException("");
		}
	}

	/**
	 * Suspend current transaction.
	 */
	final Control suspend(int txType) {
		Control oldTx = txCtrl.suspend(txType);
		Tr.event(tc, "Current transaction suspended", oldTx);
		return oldTx;
	}

	/**
	 * Resume previously suspended transaction.
	 */
	final void resume(Control oldTx, int txType)
			throws ResumeFailureException {
		try {
			txCtrl.resume(oldTx, txType);
			Tr.event(tc, "Transaction resumed", oldTx);
		} catch (InvalidControl ex) {
			Tr.event(tc, "Resume failed", ex);
			// Only InvalidControl is translated; any other exception from txCtrl.resume passes
			// through unchanged.
			throw new ResumeFailureException(ex);
		}
	}

	/**
	 * Roll the transaction back if & when the caller is the current transaction
	 * originator, or mark it for rollback otherwise. If an exception occurs,
	 * then throw RemoteException to caller.
	 */
	final void rollback(boolean rollbackNow) throws RemoteException {
		try {
			if (rollbackNow) 
			{
				txCtrl.txService.rollback();
				Tr.event(tc, "Rolled back transaction due to bean exception");
			} 
			else {
				txCtrl.txService.rollback_only();
				Tr.event(tc, "Marked transaction for roll back due to bean exception");
			}
		} catch (Exception ex) {
			String errStr = "Could not rollback transaction";
			Tr.event(tc, errStr, ex);
			throw new RemoteException(errStr, ex);
		}
	}
}
