package com.ibm.ejs.container.tran;

import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.BeanO;
import com.ibm.ejs.container.ContainerTx;
import com.ibm.ejs.container.EJSContainer;
import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.IsolationLevelChangeException;
import com.ibm.ejs.jts.jta.UserTransactionImpl;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.FastHashtable;
import com.ibm.ejs.util.tran.SyncDriver;
import com.ibm.ejs.util.tran.SyncDriverFactory;
import com.ibm.ejs.util.tran.TxSync;

import java.rmi.RemoteException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.TransactionRolledbackException;
import javax.transaction.UserTransaction;

import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.ControlOperations;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorOperations;
import org.omg.CosTransactions.Current;
import org.omg.CosTransactions.CurrentOperations;
import org.omg.CosTransactions.InvalidControl;
import org.omg.CosTransactions.NoTransaction;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.Unavailable;

/**
 * Provides transaction management
 *
 * @see TranStrategy
 */
public class TransactionControlImpl implements TransactionControl, TxSync
{
	private static final TraceComponent tc = Tr.register(TransactionControlImpl.class);

	/** Default transaction timeout. */
	public static final int DEFAULT_TRAN_TIMEOUT = 120;

	/** Default inactivity timeout. */
	public static final int DEFAULT_INACTIVITY_TIMEOUT = 60000;

	/** Current JTS transaction service. */
	protected Current txService;

	/**
	 * Hashes Coordinator (key) onto the GlobalContainerTx
	 * that wraps it (value).
	 */
	private static FastHashtable containerTxMap = new FastHashtable(255);

	/**
	 * Holds TimeoutClock objects indexed by
	 * their corresponding Coordinator.
	 */
	private FastHashtable timeoutClockTable = new FastHashtable(63);

	/** Transaction inactivity timeout */
	private int inactivityTimeout;

	/**	Transaction timeout */
	protected int txLifetime;

	/**
	 * The strategies for handling moving to and from a supported tx
	 * (NotSupported, Required, etc).
	 */
	private TranStrategy[] txStrategies = new TranStrategy[6];

	/** Handle to Ejb container. */
	protected EJSContainer container;

	/** for creation of SyncDriverd. */
	protected SyncDriverFactory sdFactory;

	/** Implentation of the JTA UserTransaction interface. */
	private UserTransaction userTransactionImpl;

	/**
	 * Creates and initializes a new TransactionControl.
	 *
	 * @param txService the JTS Current handle
	 * @param container the EJSContainer
	 * @param sdFactory OTS-specifc factory for creating SyncDrivers.
	 * @param txLifetime the transaction lifetime
	 */
	public TransactionControlImpl(Current txService,
			EJSContainer container,
			SyncDriverFactory sdFactory,
			int txLifetime,
			int inactivityTimeout)
	{
		Tr.entry(tc, "<init>",
				new Object[] { txService,
						container,
						sdFactory,
						"txLifeTime = " + txLifetime,
						"inactivityTimeout = " + inactivityTimeout
						});
		this.txService = txService;
		this.container = container;
		this.sdFactory = sdFactory;
		this.txLifetime = txLifetime;
		this.inactivityTimeout = inactivityTimeout;

		userTransactionImpl = new UserTransactionImpl();

		// Indexed by transaction attribute
		txStrategies[0] = new NotSupported(this);
		txStrategies[1] = new BeanManaged(this);
		txStrategies[2] = new Required(this);
		txStrategies[3] = new Supports(this);
		txStrategies[4] = new RequiresNew(this);
		txStrategies[5] = new Mandatory(this);

		Tr.exit(tc, "<init>");
	}

	/**
	* Returns the isolation level associated with the
	* current container transaction.
	*
	* @return the isolation level value defined
	*         by java.sql.Connection.
	*/
	public static int getIsolationLevel(SyncDriver sd)
	{
		// Every failure path, including no coordinator, a lookup error or no container
		// transaction, returns TRANSACTION_REPEATABLE_READ.
		ContainerTx ctx = null;
		try
		{
			// Retrieve the ContainerTx object.
			Coordinator coord = sd.getCoord();
			if (coord == null)
				return java.sql.Connection.TRANSACTION_REPEATABLE_READ;
			ctx = (ContainerTx) containerTxMap.get(coord);
		} catch (Exception ex)
		{
			Tr.event(tc, "getIsolationLevel failed", ex);
			return java.sql.Connection.TRANSACTION_REPEATABLE_READ;
		}

		if (ctx == null)
		{
			Tr.event(tc, "ContainerTx is null, returning default");
			return java.sql.Connection.TRANSACTION_REPEATABLE_READ;
		} else
			return ctx.getIsolationLevel();
	}

	/**
	 * Increments the inactivity timeout counter for the specified
	 * coordinator. Each bean method invocation bumps this counter
	 * up by one; whenever the method completes, the counter is
	 * decremented. When the counter goes to zero, this indicates
	 * a period of "inactivity" (w/r/t to delivery of container
	 * callbacks).
	 */
	private final void incrClockCounter(Coordinator coord)
	{
		// Does nothing when no clock exists for the coordinator.
		TimeoutClock tc = (TimeoutClock) timeoutClockTable.get(coord);
		if (tc != null)
			tc.incrCount();
	}

	/**
	 * Decrements the inactivity timeout counter for the specified
	 * coordinator, if a timeout clock exists for it.
	 */
	private final void decrClockCounter(Coordinator coord)
	{
		TimeoutClock tc = (TimeoutClock) timeoutClockTable.get(coord);
		if (tc != null)
			tc.decrCount();
	}

	/**
	 * Creates a TimeoutClock instance for the coordinator and adds it to
	 * the hashtable if none exists yet, under the hashtable's lock for
	 * that coordinator, then increments its counter.
	 */
	private final void createTimeoutClock(Coordinator coord)
	{
		TimeoutClock tc = null;
		// Lookup and insert share the coordinator's lock so two threads cannot install separate
		// clocks; the increment happens outside the lock.
		synchronized (timeoutClockTable.getLock(coord))
		{
			tc = (TimeoutClock) timeoutClockTable.get(coord);
			if (tc == null)
			{
				tc = new TimeoutClock(coord, inactivityTimeout);
				timeoutClockTable.put(coord, tc);
			} 
		}
		tc.incrCount();
	}

	/** Clock started action. */
	static final int TIMEOUT_CLOCK_START = 0;

	/** Clock stopped action. */
	static final int TIMEOUT_CLOCK_STOP = 2;

	/**
	 * Suspends first, so the thread is always detached even if the coordinator cannot be read;
	 * Unavailable is only logged and the Control is still returned. STOP increments the counter so
	 * the suspended transaction does not look inactive while set aside; START decrements it.
	 */
	final Control suspend(int action)
	{
		Control ctrl = ((CurrentOperations) txService).suspend();
		try
		{
			if (action == TIMEOUT_CLOCK_STOP)
			{
				incrClockCounter(((ControlOperations) ctrl).get_coordinator());
			} else if (action == TIMEOUT_CLOCK_START)
			{
				decrClockCounter(((ControlOperations) ctrl).get_coordinator());
			}
		} catch (Unavailable ex)
		{
			// Don't rethrow this exception, but log instead.
			Tr.event(tc, "Could not frob transaction timeout", ex);
		}
		return ctrl;

	}

	/**
	 * Counter changes are the mirror of suspend: resuming with START undoes the increment made by
	 * suspending with STOP, so the two must be paired with opposite actions. If the resume itself
	 * throws InvalidControl, the counter is left unchanged.
	 */
	final void resume(Control ctrl, int action)
			throws InvalidControl
	{
		((CurrentOperations) txService).resume(ctrl);
		try
		{
			if (action == TIMEOUT_CLOCK_START)
			{
				decrClockCounter(((ControlOperations) ctrl).get_coordinator());
			} else if (action == TIMEOUT_CLOCK_STOP)
			{
				incrClockCounter(((ControlOperations) ctrl).get_coordinator());
			}
		} catch (Unavailable ex)
		{
			// Don't rethrow this exception, but log instead.
			Tr.event(tc, "Could not frob transaction timeout", ex);
		}
	}

	/**
	 * Invoked when the container is about to delegate a method call
	 * to an instance of a bean. A context object is returned if a
	 * transaction is currently active.
	 */
	@Override
	public ContainerTx preInvoke(BeanId id, int txAttr, int isolationLevel, EJSDeployedSupport support)
			throws RemoteException
	{

		// txAttr indexes the table built in the constructor, so it must be 0 to 5.
		TranStrategy ts = txStrategies[txAttr];

		// Suspend a local transaction.
		Coordinator coord = getCoord();

		if (coord != null)
		{
			// Only a local container transaction is suspended here; a global one stays on the
			// thread for the strategy to handle. The increment from TIMEOUT_CLOCK_STOP is balanced
			// by the resume with TIMEOUT_CLOCK_START in postInvoke.
			ContainerTx currTx = (ContainerTx) containerTxMap.get(coord);
			if (currTx != null && currTx.isLocal())
				support.setSuspendedTx(suspend(TIMEOUT_CLOCK_STOP));
		}

		int txType = ts.preInvoke(id, support);

		// Re-read because the strategy may have begun or suspended a transaction, so the
		// coordinator can differ from the one seen above.
		coord = getCoord();
		ContainerTx ctx = null;

		switch (txType)
		{
		// GLOBAL_TX creates a non-local container transaction and LOCAL_TX a local one; any other
		// value creates none.
		case TranStrategy.GLOBAL_TX:
			ctx = createGlobalContainerTx(coord, isolationLevel, false);
			break;

		case TranStrategy.LOCAL_TX:
			ctx = createGlobalContainerTx(coord, isolationLevel, true);
			break;

		default:
			// No preinvoke necessary
		}

		// Each increment here is matched by the decrement in postInvoke, which keeps the count at
		// zero only between method calls.
		if (coord != null)
		{
			// Create a new timeout clock or bump the existing one
			// for this transaction.
			createTimeoutClock(coord);
		}
		// Check the isolation level
		if ((ctx != null)
				&& (ctx.getIsolationLevel() != isolationLevel))
		{

			throw new IsolationLevelChangeException();
		}

		return ctx;
	}

	/**
	 * Invoked when the container is finished delegating a method
	 * call to an instance of a bean. Delegates to the postInvoke or
	 * handleException of the strategy for this transaction attribute,
	 * then resumes any suspended transaction.
	 */
	@Override
	public void postInvoke(BeanId id, int txAttr, EJSDeployedSupport support)
			throws RemoteException
	{

		// Delegate to the appropriate tx strategy postInvoke.
		TranStrategy ts = txStrategies[txAttr];

		try
		{
			// If no exception, then call postInvoke otherwise
			// call the handleException method.

			if (support.getExceptionType() == 0)
			{
				ts.postInvoke(id, support);
			} else
			{
				ts.handleException(id, support);
			}
		} finally
		{
			// Runs before the resume below so the decrement applies to the transaction the method
			// ran in, not to the resumed one. Any Throwable is only logged so the resume still
			// happens.
			try
			{
				// Perform timeout counter processing.
				Coordinator coord = getCoord();

				if (coord != null)
				{
					decrClockCounter(coord);
				}
			} catch (Throwable ex)
			{
				Tr.event(tc, "Failed to update inactivity counter", ex);
			}

			// If there was a suspended tx, resume it.
			Control suspendedTx = (Control) support.getSuspendedTx();
			if (suspendedTx != null)
			{
				try
				{
					resume(suspendedTx, TIMEOUT_CLOCK_START);
					Tr.event(tc, "Transaction resumed", suspendedTx);
				} catch (Exception ex)
				{
					Tr.event(tc, "Resume failed", ex);
					// A failed resume is rethrown even from the finally block, replacing any
					// exception from the strategy.
					throw new ResumeFailureException(ex);
				}
			}
		}
	}

	/**
	 * Returns the current container transaction or
	 * null if no transaction is currently active. This
	 * takes care of some timeout processing.
	 */
	@Override
	public ContainerTx getCurrentTx() throws TransactionRolledbackException
	{
		ContainerTx result = null;

		Control control = ((CurrentOperations) txService).get_control();
		if (control != null)
		{
			Coordinator coord = null;
			try
			{
				coord = ((ControlOperations) control).get_coordinator();
			} catch (Unavailable ex)
			{
				Tr.fatal(tc, "Cannot obtain the transaction coordinator {0}", ex);
			}

			if (coord != null)
			{
				result = (ContainerTx) containerTxMap.get(coord);

				if (result == null)
				{
					// Timeout processing is performed only when there's
					// no container tx found.
					Status status = ((CoordinatorOperations) coord).get_status();
					// A missing container transaction whose coordinator is rolling back or rolled
					// back is treated as timed out; any other status only logs a warning and
					// returns null.
					if ((status == Status.StatusMarkedRollback) ||
							(status == Status.StatusRolledBack) ||
							(status == Status.StatusRollingBack))
					{
						Tr.event(tc, "Detected timed out transaction");

						// Transaction has timed out so throw exception
						throw new TransactionRolledbackException("Transaction timed out");
					}

					Tr.warning(tc, "No container tx found for JTS tx {0}", control);
				}
			}
		}

		return result;
	}

	/**
	 * Creates a new container transaction and associates it
	 * with the given JTS coordinator, or returns the existing one.
	 * Returns null and does nothing if the coordinator is null.
	 *
	 * @exception RemoteException exception creating the container tx.
	 */
	protected ContainerTx createGlobalContainerTx(Coordinator coord,
			int isolationLevel,
			boolean local)
			throws RemoteException
	{
		ContainerTx result = null;

		if (coord != null)
		{
			// The check and create run under the per-coordinator lock so only one ContainerTx is
			// ever created per coordinator.
			synchronized (containerTxMap.getLock(coord))
			{
				result = (ContainerTx) containerTxMap.get(coord);
				if (result == null)
				{
					// First time we see this transaction: register
					// for completion callbacks and create the
					// container transaction.
					SyncDriver sd = sdFactory.create(coord);
					// This object is registered before the ContainerTx exists, so afterCompletion
					// can clear both maps for the coordinator.
					sd.addParticipant(this); // hook up TransactionControlImpl as sync callback

					result = container.createGlobalContainerTx(sd, isolationLevel, local);
					sd.addParticipant(result); // hook up ContainerTx as sync callback

					// Finally, add the tx to the map for future reference.
					containerTxMap.put(coord, result);
				} 
			}
		}

		return result;
	}

	/**
	 * Returns a UserTransaction associated with this user's request
	 * for one.
	 *
	 * @param beanO the BeanO
	 *
	 * @return a new UserTransaction
	 */
	@Override
	public UserTransaction getUserTransaction(BeanO beanO)
	{
		return new UserTransactionWrapper(beanO);
	}

	/**
	 * Marks the current JTS transaction as rollback only.
	 */
	@Override
	public void setRollbackOnly()
	{
		Tr.entry(tc, "setRollbackOnly", this);
		try
		{
			((CurrentOperations) txService).rollback_only();
		} catch (NoTransaction transaction)
		{
			// With no transaction on the thread, NoTransaction becomes IllegalStateException.
			throw new IllegalStateException("No active transaction");
		}
		Tr.exit(tc, "setRollbackOnly");
	}

	/**
	 * Returns true if the current JTS transaction is set to rollback only.
	 *
	 * @return true if current JTS transaction is set to rollback only
	 */
	@Override
	public boolean getRollbackOnly()
	{
		Status status = ((CurrentOperations) txService).get_status();
		// StatusRollingBack is not counted here, unlike in getCurrentTx.
		return status.equals(Status.StatusMarkedRollback)
				|| status.equals(Status.StatusRolledBack);
	}

	/**
	 * Returns the Coordinator associated with the current transaction.
	 * Null is returned if no transaction is currently active for the
	 * current thread.
	 *
	 * @return the coordinator
	 */
	Coordinator getCoord()
	{
		Coordinator result = null;

		try
		{
			Control control = ((CurrentOperations) txService).get_control();
			if (control != null)
			{
				result = ((ControlOperations) control).get_coordinator();
			}
		}
		catch (Unavailable ex)
		{
			// An unavailable coordinator is logged and treated as no transaction, so null is
			// returned.
			Tr.warning(tc, "Coordinator was not available {0}", new Object[] { ex });
		}
		return result;
	}

	/**
	 * Returns true if the specified bean id references a
	 * stateful session bean.
	 *
	 * @param beanId the bean id
	 *
	 * @return true if the bean is a stateful session bean
	 */
	boolean isStatefulSessionBean(BeanId beanId)
	{
		return container.isStatefulSessionBean(beanId);
	}

	// Synchronization support

	@Override
	public void beforeCompletion()
	{
	}

	@Override
	public void beforeCompletionFinally()
			throws Exception
	{
	}

	@Override
	public void afterCompletion(boolean committed, Object tx)
	{
		Tr.entry(tc, "afterCompletion", tx);
		// We want to do the same activity regardless of the status code.
		ContainerTx ctx = (ContainerTx) containerTxMap.remove(tx);

		if (ctx == null)
		{
			Tr.event(tc, "Unknown transaction completed", ctx);
		}
		// unconditionally remove it from the map
		TimeoutClock timeoutClock = (TimeoutClock) timeoutClockTable.remove(tx);
		// Removing the clock also cancels its inactivity alarm so it cannot fire after completion.
		if (timeoutClock != null)
			timeoutClock.cancelInactivityAlarm();

		Tr.exit(tc, "afterCompletion");
	}

	/**
	 * Inner class UserTransactionWrapper
	 *
	 * Wraps the JTA UserTransaction so that beginning a transaction also
	 * creates the corresponding container transaction and enlists the
	 * bean in it.
	 */
	final class UserTransactionWrapper implements UserTransaction
	{
		private final BeanO beanO;

		UserTransactionWrapper(BeanO beanO)
		{
			this.beanO = beanO;
		}

		@Override
		public void begin() throws NotSupportedException, SystemException
		{
			try
			{
				userTransactionImpl.begin();
				// The container transaction is always created with TRANSACTION_REPEATABLE_READ and
				// as non-local.
				ContainerTx tx = createGlobalContainerTx(getCoord(), java.sql.Connection.TRANSACTION_REPEATABLE_READ, false);
				// Only when enlist returns true is the bean also enlisted with the activator.
				if (beanO.enlist(tx, -1))
				{
					container.getActivator().enlistBean(tx, beanO.getId());
				}
			} catch (RemoteException e)
			{
				Tr.exit(tc, "Exception during begin()", e);
				// Roll back the UserTransaction that was just begun.
				userTransactionImpl.rollback();
				throw new SystemException(e.toString());
			}
		}

		@Override
		public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
				SecurityException, IllegalStateException, SystemException
		{
			userTransactionImpl.commit();
		}

		@Override
		public void rollback() throws IllegalStateException, SecurityException, SystemException
		{
			userTransactionImpl.rollback();
		}

		@Override
		public void setRollbackOnly() throws IllegalStateException, SystemException
		{
			userTransactionImpl.setRollbackOnly();
		}

		@Override
		public int getStatus() throws SystemException
		{
			return userTransactionImpl.getStatus();
		}

		@Override
		public void setTransactionTimeout(int seconds) throws SystemException
		{
			userTransactionImpl.setTransactionTimeout(seconds);
		}

	}

}
