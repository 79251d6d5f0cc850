/*
 * Stores per-transaction records in a remote transaction log reached through a tranLogWire, and
 * plays them back at recovery. write stores a transaction's data under the owner id and the
 * transaction's local id, finish overwrites that record with empty data, and recover passes each
 * stored record to the TransactionService for replay. The shared used vector tracks which
 * transactions have a record, so finish knows what to erase. Each failed remote call is retried
 * after the Generator marks the wire stale and builds a new one.
 */
package com.ibm.ejs.jts.tranLog;

import com.ibm.ejs.jts.jts.Current;
import com.ibm.ejs.jts.tran.RecoveryInterface;
import com.ibm.ejs.jts.tran.Transaction;
import com.ibm.ejs.jts.tran.TransactionService;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.ras.TraceElement;

import java.rmi.RemoteException;
import java.util.Vector;

import org.omg.CosTransactions.Control;

public class tranLogTran
implements RecoveryInterface
{
	private static final TraceComponent tc =
		Tr.register(tranLogTran.class);

	/**
	* Identifies the transaction log which is managed by this tranLogTran
	* object.
	*/
	long ourOwner = 1L;

	/**
	 * Ignores its argument and returns true, so every write is forced.
	 */
	private boolean MUST_FORCE
		(Object optimizations)
	{
return true;
	}

	/**
	* Nothing to do at prepare time.
	*/
	@Override
	public int prepare(Transaction txn, byte[] data, Optimizations optimizations) {
		// nothing is necessary at this point
		Tr.event(tc,"prepare",txn);
		// The log is not touched here; the record is stored only by write.
		return 2;
	}

	/**
	 * Returns 0 once the record is stored, or 1 when the log is full, after marking the caller's
	 * transaction rollback-only. A null txn is written under id 0 and is not tracked.
	 */
	@Override
	public int write(Transaction txn, byte[] datum, Optimizations optimizations) {
		Tr.entry(tc,"write",txn);
		int id = 0;
		if (txn != null) {
			id = txn.localIdentifier();
		}
		while (true) {
			// Suspends the caller's transaction so the remote write runs outside it; the finally
			// block resumes it on every path, including the early return.
			Control suspended = Current.suspend();
			try {
				wire.write(ourOwner,id,datum,MUST_FORCE(optimizations));
				break;
			} catch (tranLogFullException exc) {
				// log is full: mark the transaction for rollback and refuse the record
				try {
					Current.resume(suspended);
					Current.rollback_only();
				} catch (Throwable t) { }
				Tr.exit(tc,"write");
				return 1;
			} catch (Exception exc) {
				// Any other failure is treated as a broken wire: mark it stale, get a fresh one
				// and retry the write.
				report(exc);
				gen.setStale();
				wire = gen.generate();
			} finally {
				try { Current.resume(suspended); } catch (Throwable t) { }
			}
		}
		if (txn != null) {
			synchronized(used) {
				// contains calls Identifier.equals, which matches Transactions and Identifiers by
				// local id, so a transaction that is written twice is listed only once.
				if (!used.contains(new Identifier(id))) {
					// so we know to erase w/finish
					used.addElement(txn);
				}
			}
		}
		Tr.exit(tc,"write");
		return 0;
	}

	/**
	 * Holds Transactions added by write and Identifiers added by recover whose records still need
	 * erasing; every access synchronizes on the vector itself.
	 */
	Vector used = new Vector();

	static byte[] empty = new byte[0];

	@Override
	public void finish(Transaction txn, Optimizations optimizations) {
		Tr.entry(tc,"finish",txn);
		int index;
		synchronized(used) {
			// indexOf calls the Identifier's equals on each element, so the match is by local id.
			index = (txn == null) ? -1 : used.indexOf(new Identifier(txn.localIdentifier()));
			if (index >= 0) {
				used.removeElementAt(index);
			}
		}
		if (index >= 0) {
			Tr.event(tc,"need to erase");
			// a record was written for this transaction; overwrite it with empty data
			while (true) {
				Control suspended = Current.suspend();
				try {
					// txn cannot be null here, because index is at least 0 only when txn is not
					// null.
					wire.write(ourOwner,txn.localIdentifier(),empty,MUST_FORCE(optimizations));
					break;
				} catch (Exception e) {
					report(e);
					gen.setStale();
					wire = gen.generate();
				} finally {
					try { Current.resume(suspended); } catch (Throwable t) { }
				}
			}
		}
		Tr.exit(tc,"finish");
	}

	void report(Exception e)
	{
		System.out.println("Exception: "+e);
		e.printStackTrace();
	}

	/**
	 * Resolves the owner name to a numeric id through the wire, retrying on RemoteException;
	 * returns this so calls can be chained.
	 */
	public tranLogTran setOwner(String ownerName) {
		Tr.entry(tc,"setOwner",ownerName);
		while (true) {
			try {
				ourOwner = wire.getOwner(ownerName);
				if (((TraceElement) tc).isEventEnabled()) {
					Tr.event(tc,"ownerId=",new Long(ourOwner));
				}
				break;
			} catch (java.rmi.RemoteException e) {
				report(e);
				gen.setStale();
				wire = gen.generate();
			}
		}
		Tr.exit(tc,"setOwner");
		return this;
	}

	public tranLogTran setOwner(long id) {
		if (((TraceElement) tc).isEventEnabled()) {
			Tr.event(tc,"setOwner([long])",new Long(id));
		}
		ourOwner = id;
		return this;
	}

	public void recover(TransactionService ts) {
		Tr.entry(tc,"recover",ts);
		// Registration comes before any replay call.
		ts.registerRecoveryService(this);
		while (true) {
			tranLogWire.record_[] records;
				try {
					records = wire.retrieve(ourOwner);
				} catch (java.rmi.RemoteException e) {
					report(e);
					gen.setStale();
					wire = gen.generate();
					// Retries the retrieve with a fresh wire.
					continue;
				}
		synchronized(used) {
			for (int i=0;i<records.length;i++) {
				if (records[i] == null) continue;
				if (((TraceElement) tc).isEventEnabled()) {
					Tr.event(tc,"replaying", records[i].dump());
				}
				ts.replay(records[i].tid,this,records[i].data);
				// Tracks each replayed record so a later finish erases it.
				used.addElement(new Identifier(records[i].tid));
			}
		}
		Tr.exit(tc,"recover");
		return;
		}
	}

	public tranLogTran(Generator g) {
		Tr.entry(tc,"tranLogTran",g);
		gen = g;
		// gen is set first because every retry uses it to replace wire.
		wire = g.generate();
		Tr.exit(tc,"tranLogTran");
	}

	tranLogWire wire;

	/**
	 * In this class each retry calls setStale and then generate to replace the current wire.
	 */
	public interface Generator {
		tranLogWire generate();
		void setStale();
	}

	Generator gen;

	public void deleteLog() {
		Tr.entry(tc,"deleteLog");
		while (true) {
			try {
				// Asks the wire to delete this owner's log, retrying on RemoteException.
				wire.deleteOwner(ourOwner);
				break;
			} catch (java.rmi.RemoteException e) {
				report(e);
				gen.setStale();
				wire = gen.generate();
			}
		}
		Tr.exit(tc,"deleteLog");
	}

	/**
	 * Key type for the used vector; equals accepts either a Transaction or another Identifier and
	 * compares local ids.
	 */
	class Identifier
	{
		Identifier(int j)
		{
			i = j;
		}
		int i;
		public boolean equals(Object o)
		{
			if (o instanceof Transaction) {
				return ((Transaction) o).localIdentifier() == i;
			}
			if (o instanceof Identifier) {
				return ((Identifier) o).i == i;
			}
			return false;
		}
	}

}
