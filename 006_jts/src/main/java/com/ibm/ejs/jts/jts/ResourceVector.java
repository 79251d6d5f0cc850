/*
 * Keeps the CosTransactions resources enlisted in one transaction and drives them through
 * two-phase commit as a listener on that transaction. addElement enlists a resource: one-phase
 * resources go to the front, and the stringified reference of each two-phase resource is recorded
 * as a transaction property. The before-prepare callback then prepares resources from the back,
 * committing the front one in one phase when nothing else needs an outcome. The during-resolution
 * callback sends commit or rollback to each remaining resource and starts a background thread that
 * retries any that failed. After a restart, the recorded references are read back to rebuild
 * vectors and finish delivery.
 */
package com.ibm.ejs.jts.jts;

import com.ibm.ejs.jts.tran.PropertyKey;
import com.ibm.ejs.jts.tran.PropertyValue;
import com.ibm.ejs.jts.tran.RestartListener;
import com.ibm.ejs.jts.tran.Transaction;
import com.ibm.ejs.jts.tran.TransactionContextCallback;
import com.ibm.ejs.jts.tran.TransactionService;
import com.ibm.ejs.jts.tran.TransactionStateAdapter;
import com.ibm.ejs.jts.tran.TransactionStateListener;
import com.ibm.ejs.jts.tran.Util;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Current;
import org.omg.CosTransactions.CurrentOperations;
import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.ResourceHelper;
import org.omg.CosTransactions.Vote;
import org.omg.CosTransactions._ResourceImplBase;

/**
 * Elements are Resource references. A slot is overwritten with alreadyDelivered rather than
 * removed, so indexes stay stable while the prepare and delivery loops walk the vector.
 */
class ResourceVector extends Vector implements TransactionStateListener {
	private static final TraceComponent tc = Tr
			.register(com.ibm.ejs.jts.jts.ResourceVector.class);

	/**
	 * The Transaction that corresponds to the set of resources.
	 */
	Transaction t;

	/**
	 * Set when the callbacks could not be registered; no resources may be
	 * added then.
	 */
	boolean invalid;

	/**
	 * Set when a resource reported a heuristic hazard, which the service
	 * records as a mixed outcome.
	 */
	boolean hazard;

	/**
	 * Number of outstanding prolongResolution calls.
	 */
	int prolongResolutionReferences = 0;

	JtsPerformanceMetrics perf;

	/**
	 * The ORB used to resolve the transaction Current.
	 */
	ORB orb;

	/**
	 * Transaction Current used to suspend and resume the thread's transaction.
	 */
	Current current;

	/**
	 * Timetable for retrying outcome delivery.
	 */
	static long[] retryIntervals = { 15000L, 30000L, 60000L };
	/**
	 * Paired with retryIntervals by index, counting waits in milliseconds: 16 waits of 15000, then
	 * 8 of 30000, then 60000 until this last count runs out (see OutcomeDeliveryThread.run).
	 */
	static int[] retryIntervalCounts = { 16, 8, 999999 };

	/**
	 * Property key under which resource references are recorded on the
	 * Transaction.
	 */
	static final byte[] resourceKey = { 31, (byte) 106, 116, 115 };

	/**
	 * Callback used to detect attempts to repeat a prepare.
	 */
	static PreventRepeatedPrepare finalPrepare = new PreventRepeatedPrepare();

	/**
	 * Placeholder for a resource whose outcome has already been delivered or
	 * that needs no outcome.
	 */
	static Resource alreadyDelivered = new _ResourceImplBase() {
		public org.omg.CosTransactions.Vote prepare() {
			return Vote.VoteReadOnly;
		}

		public void rollback() {
		}

		public void forget() {
		}

		public void commit() {
		}

		public void commit_one_phase() {
		}

		public String toString() {
			return "<already-delivered>";
		}
	};

	/**
	 * Resolves Current lazily from orb on first use. If resolution throws, the failure is only
	 * traced, the field stays null, and the next call tries again.
	 */
	Current current() {
		if (current == null) {
			try {
				current = (Current) orb
						.resolve_initial_references("TransactionCurrent");
			} catch (Throwable t) {
				Tr.event(tc, "Unable to obtain Current reference", orb);
			}
		}
		return current;
	}

	/**
	 * When either callback cannot be registered, the vector is marked invalid, so every later
	 * addElement throws Inactive.
	 */
	ResourceVector(Transaction t, Current current, JtsPerformanceMetrics perf) {
		Tr.entry(tc, "ResourceVector", t);
		this.t = t;
		this.current = current;
		this.perf = perf;
		// 1: before-prepare callback
		if (t.addCallback(1, this) != 0) {
			Tr.event(tc, "Unable to register before-prepare callback", this);
			invalid = true;
		}
		// 4: during-resolution callback
		if (t.addCallback(4, this) != 0) {
			Tr.event(tc, "Unable to register during-resolution callback", this);
			invalid = true;
		}
		Tr.exit(tc, "ResourceVector", this);
	}

	/**
	 * Add the indicated Resource to the set.
	 * 
	 * @return true if two-phase commit is necessary, false if the resource
	 *         will be committed in one phase.
	 */
	public boolean addElement(final Resource resource, final ORB orb)
			throws Inactive {
		// Returns true unless the resource may be committed in one phase; a Conditional one-phase
		// resource can still ask for two phases by returning false from isOnePhase.
		if (tc.isEventEnabled())
			Tr.event(tc, "addElement", Util.identity(resource));
		if (invalid)
			throw new Inactive();
		boolean twoPhase = !(resource instanceof OnePhaseResource);
		if (!twoPhase
				&& resource instanceof OnePhaseResource.Conditional)
			twoPhase = !((OnePhaseResource.Conditional) resource)
					.isOnePhase();
		if (!twoPhase) {
			// A one-phase resource goes to index 0, which deliverPrepare visits last, so it is
			// committed only after every other resource has voted.
			t.setCoordinator(t.service().self(), true);
			super.insertElementAt(resource, 0);
		} else {
			boolean localResource;
			// If the cast to ObjectImpl or _orb() throws, the resource is treated as a local
			// servant rather than a remote reference.
			try {
				((ObjectImpl) resource)._orb();
				localResource = false;
			} catch (Exception e) {
				localResource = true;
			}
			PropertyKey key = t.service().createPropertyKey(resourceKey);
			PropertyValue value = t.service().createPropertyValue(
					Util.byteArray(orb.object_to_string(resource)));
			// For a local resource, the reference string is taken first, and only then is the
			// servant disconnected from the ORB.
			if (localResource)
				orb.disconnect(resource);
			// The property lets recoverResources find this transaction and rebuild its resources
			// after a restart; one-phase resources are never recorded this way.
			t.addProperty(key, value);
			super.addElement(resource);
		}
		return twoPhase;
	}

	/**
	 * Beginning phase one; now is the opportunity to optimize to one phase
	 * commit of the last Resource. Otherwise do a prepare for each Resource. If
	 * any prepare fails the transaction is aborted; if any Resource votes to
	 * commit, establish the appropriate callbacks.
	 * 
	 * @param callback
	 *            the callback for dispatching
	 */
	public void beforePrepare(TransactionContextCallback callback) {
		// The thread's transaction is suspended so resource calls run without it and is resumed in
		// finally; a failing resume is ignored.
		Control suspended = ((CurrentOperations) current()).suspend();
		try {
			deliverPrepare(callback);
		} finally {
			try {
				((CurrentOperations) current()).resume(suspended);
			} catch (Throwable t) {
			}
		}
	}

	void deliverPrepare(final TransactionContextCallback callback) {
		try {
			Tr.event(tc, "Before prepare", this);
			boolean commit = false;
			// Walks from the last element down to index 0. For example, with [onePhase, A, B], if
			// B votes commit, then at index 0 commit is true, so onePhase gets an ordinary prepare
			// instead of commit_one_phase.
			int index = size();
			while (--index >= 0) {
				final Resource resource = (Resource) elementAt(index);
				Tr.event(tc, "Preparing resource", resource);
				// Optimizing to one phase works only if at most one commit
				// is required: if a non-last resource needs a commit, it
				// means there are multiple commits.
				if (index == 0 && !commit && callback.onePhaseCommit()) {
					Tr.event(tc, "Using one-phase commit");
					if (perf != null)
						perf.onePhase();
					// The slot is marked delivered before the call, so the resolution pass never
					// sends commit or rollback to this resource, even when the one-phase commit
					// fails and the transaction aborts.
					setElementAt(alreadyDelivered, index);
					try {
						resource.commit_one_phase();
					} catch (Throwable t) {
						Tr.event(tc, "One-phase commit failure: " + t);
						callback.abort();
						// The outer handler aborts the transaction
						throw new Exception("JTS one-phase commit failed");
					}
				} else
					switch (resource.prepare().value()) {
					// Any vote other than commit or read-only is treated like a rollback vote and
					// aborts the transaction through the outer handler.
					case Vote._VoteRollback:
					default:
						throw new Exception("JTS resource prepare failed");
					case Vote._VoteCommit:
						Tr.event(tc, "Commit");
						commit = true;
						break;
					case Vote._VoteReadOnly:
						Tr.event(tc, "Read-only");
						setElementAt(alreadyDelivered, index);
						break;
					}
			}
			// Only a commit vote needs a later outcome. These steps guard against a second
			// prepare, hold the transaction unresolved until delivery ends, and count that hold so
			// deliverOutcomeWork can release it.
			if (commit) {
				Tr.event(tc, "Need outcome");
				if (t.addCallback(1, finalPrepare) != 0)
					throw new Exception(
							"Unable to establish final-prepare callback");
				if (t.prolongResolution(1) != 0)
					throw new Exception("Unable to prolong resolution");
				++prolongResolutionReferences;
				if (t.requireDistributedOutcome(1) != 0)
					throw new Exception(
							"Unable to establish distributed outcome requirement");
				if (t.requireCompleteOutcome(1) != 0)
					throw new Exception(
							"Unable to establish complete outcome requirement");
			}
		} catch (Throwable t) {
			// The catch parameter hides the field, so this.t names the transaction being aborted.
			Tr.event(tc, "Prepare failure:", t);
			this.t.abort();
		}
	}

	public void duringResolution(TransactionContextCallback callback) {
		// A true result means some resource still lacks its outcome, so delivery continues on a
		// new background thread while this callback returns.
		if (deliverOutcome())
			new OutcomeDeliveryThread(this).start();
	}

	private boolean deliverOutcome() {
		final Control suspended = ((CurrentOperations) current()).suspend();
		try {
			return deliverOutcomeWork();
		} finally {
			try {
				((CurrentOperations) current()).resume(suspended);
			} catch (Throwable t) {
			}
		}
	}

	private boolean deliverOutcomeWork() {
		int status = t.getLocalState();
		// States 6 and 8 denote a commit outcome
		boolean commit = (status == 6) || (status == 8);
		if (tc.isEventEnabled())
			Tr.event(tc, "Outcome/result", new Object[] { new Integer(status),
					new Boolean(commit) });
		boolean retry = false;
		for (int i = 0; i < size(); ++i) {
			final Object resource = elementAt(i);
			// Skips resources already finished by prepare, a one-phase commit or an earlier
			// delivery pass.
			if (resource != alreadyDelivered)
				try {
					try {
						if (tc.isEventEnabled())
							Tr.event(tc, "Delivering outcome",
									Util.identity(resource));
						if (commit)
							((Resource) resource).commit();
						else
							((Resource) resource).rollback();
						// Marked only after commit or rollback returns, so a resource whose call
						// fails with another exception keeps its slot and is tried again on the
						// next pass.
						setElementAt(alreadyDelivered, i);
						Tr.event(tc, "...succeeded");
					} catch (HeuristicCommit e) {
						// A heuristic commit is recorded only when it contradicts a rollback
						// outcome; forget is sent either way so the resource can drop its
						// heuristic state.
						Tr.event(tc, "Heuristic commit", e);
						setElementAt(alreadyDelivered, i);
						if (!commit)
							t.recordHeuristicOutcome(2);
						((Resource) resource).forget();
					} catch (HeuristicRollback e) {
						Tr.event(tc, "Heuristic rollback", e);
						setElementAt(alreadyDelivered, i);
						if (commit)
							t.recordHeuristicOutcome(1);
						((Resource) resource).forget();
					} catch (HeuristicMixed e) {
						Tr.event(tc, "Heuristic mixed", e);
						setElementAt(alreadyDelivered, i);
						t.recordHeuristicOutcome(3);
						((Resource) resource).forget();
					} catch (HeuristicHazard e) {
						Tr.event(tc, "Heuristic hazard", e);
						setElementAt(alreadyDelivered, i);
						hazard = true;
						t.recordHeuristicOutcome(3);
						((Resource) resource).forget();
					} catch (NotPrepared e) {
						Tr.event(tc, "Not prepared", e);
						setElementAt(alreadyDelivered, i);
						if (commit)
							t.recordHeuristicOutcome(1);
					} catch (INV_OBJREF e) {
						// A reference that is invalid or no longer exists is dropped with no
						// heuristic outcome recorded.
						Tr.event(tc, "Invalid object reference", e);
						setElementAt(alreadyDelivered, i);
					} catch (OBJECT_NOT_EXIST e) {
						Tr.event(tc, "Object does not exist", e);
						setElementAt(alreadyDelivered, i);
					} catch (INTERNAL e) {
						Tr.event(tc, "Internal", e);
						if (commit)
							t.recordHeuristicOutcome(1);
						setElementAt(alreadyDelivered, i);
					} catch (Throwable t) {
						Tr.event(tc, "Other exception", t);
						retry = true;
						if (t instanceof TRANSIENT)
							continue;
						if (t instanceof COMM_FAILURE)
							continue;
					}
				} catch (Throwable t) {
					// Reached when forget throws inside a heuristic handler; the slot has already
					// been marked delivered by then.
					Tr.event(tc, "Forget failed", t);
				}
		}
		// The hold on resolution is released in one step only once nothing is left to retry, and
		// the counter is reset so the hold is not released twice.
		if (!retry) {
			t.prolongResolution(-prolongResolutionReferences);
			prolongResolutionReferences = 0;
		}
		return retry;
	}

	/**
	 * Only the before-prepare and during-resolution callbacks are registered for this listener, so
	 * any other dispatch throws UnexpectedCallback.
	 */
	public void beforeAbort(TransactionContextCallback callback) {
		throw new UnexpectedCallback(this);
	}

	public void afterPrepare(TransactionContextCallback callback) {
		throw new UnexpectedCallback(this);
	}

	public void afterResolution(TransactionContextCallback callback) {
		throw new UnexpectedCallback(this);
	}

	public void afterCWRT(TransactionContextCallback callback) {
		throw new UnexpectedCallback(this);
	}

	public void afterFinished(TransactionContextCallback callback) {
		throw new UnexpectedCallback(this);
	}

	public void pleaseCoordinate(TransactionContextCallback callback) {
		throw new UnexpectedCallback(this);
	}

	public void heuristicDamage(TransactionContextCallback callback) {
		throw new UnexpectedCallback(this);
	}

	/**
	 * Used at recovery time.
	 */
	void recover(ORB orb) {
		// Registers only the during-resolution callback, adds one hold on resolution, and clears
		// invalid, even when the constructor had set it.
		this.orb = orb;
		if (t.addCallback(4, this) != 0)
			throw new Error();
		if (t.prolongResolution(1) != 0)
			throw new Error();
		++prolongResolutionReferences;
		t.requireDistributedOutcome(1);
		invalid = false;
	}

	/**
	 * Each transaction carrying the resource property gets a fresh vector, built with no
	 * performance metrics, refilled from the recorded reference strings.
	 */
	static void recoverResources(TransactionService service, ORB orb) {
		PropertyKey key = service.createPropertyKey(resourceKey);
		Transaction ts[] = service.findProperty(key, null);
		Tr.event(tc, "recoverResources: ", ts);
		for (int i = 0; i < ts.length; ++i) {
			ResourceVector vector = new ResourceVector(ts[i], Jts.current, null);
			vector.recover(orb);
			PropertyValue values[] = ts[i].retrieveProperty(key);
			for (int j = 0; j < values.length; ++j) {
				String s = Util.toString(values[j].getContents());
				try {
					// With a single argument this is Vector's own addElement, so the resource is
					// appended directly, with no invalid check and no new property written.
					vector.addElement(ResourceHelper.narrow(orb
							.string_to_object(s)));
				} catch (Throwable t) {
					// A reference that cannot be turned back into a Resource is logged and
					// skipped, and the remaining references are still restored.
					Tr.warning(tc, "Cannot recover a resource {0} {1}",
							new Object[] { s, t });
				}
			}
		}
	}

	static class Global {
		Global(ControlSet.Globals globals) {
		}
	}

	static class UnexpectedCallback extends Error {
		private final ResourceVector vector;

		/**
		 * Keeps the vector whose listener received the callback.
		 */
		UnexpectedCallback(ResourceVector vector) {
			this.vector = vector;
		}
	}

	/**
	 * Background thread that retries outcome delivery following the retry
	 * timetable.
	 */
	static class OutcomeDeliveryThread extends Thread {
		private final ResourceVector vector;

		OutcomeDeliveryThread(ResourceVector vector) {
			this.vector = vector;
		}

		public void run() {
			if (tc.isEventEnabled())
				Tr.event(tc, "Background outcome delivery thread", new Object[] {
						this, vector, vector.t });
			// Trace: a delivery fails, the 15000 interval is read, and count drops from 16. After
			// the 16th failure, index moves to 1 while the 15000 wait still applies. Once the
			// 60000 stage count hits zero, index passes the end and the loop stops without
			// waiting.
			int index = 0;
			int count = retryIntervalCounts[index];
			while (vector.deliverOutcome()) {
				long interval = retryIntervals[index];
				if (--count == 0) {
					++index;
					if (index >= retryIntervals.length) {
						Tr.warning(tc, "Giving up on outcome delivery");
						break;
					}
					count = retryIntervalCounts[index];
				}
				Tr.event(tc, "Delaying until next retry", new Long(interval));
				// Waits on this thread object for the interval; an interrupt only ends the wait
				// early, after which delivery is tried again.
				synchronized (this) {
					try {
						wait(interval);
					} catch (Throwable t) {
					}
				}
			}
		}
	}

	/**
	 * Callback dispatched before prepare. If it's dispatched, it indicates
	 * that the prepare was repeated, so the transaction is aborted.
	 */
	static class PreventRepeatedPrepare extends TransactionStateAdapter {
		/**
		 * Registered after a commit vote, so a second before-prepare dispatch aborts the
		 * transaction instead of preparing the resources again.
		 */
		public void beforePrepare(TransactionContextCallback callback) {
			callback.transaction.abort();
		}
	}

	static class restart implements RestartListener {
		TransactionService tran;
		ORB orb;

		/**
		 * Registers with the service as it is built, so duringRestart rebuilds all recorded
		 * resource vectors when the service restarts.
		 */
		restart(TransactionService tran, ORB orb) {
			this.tran = tran;
			this.orb = orb;
			tran.addRestartListener(this);
		}

		public void duringRestart() {
			ResourceVector.recoverResources(tran, orb);
		}

		public void afterRestart() {
		}

	}

}
