/*
 * Holds one transaction service's settings, its tables of transactions, and the doubly linked list
 * of live records that records, forallTransactions and restart walk. Records are found by global
 * identifier in globalIdTable and by local number in localIdTable. Recovery runs in order: replay
 * once per logged record, which clears recoveryCompleted and rebuilds each transaction through
 * TrLog, then restart, which recovers every record, calls the restart listeners, restarts each
 * top-level family and sets recoveryCompleted again. Applications are interned, so equal
 * identities share one object.
 */
package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The transaction service: its settings, its tables of transactions, and
 * the message, timer and log helpers the transaction records share.
 */
final class Tran extends TransactionService implements TranTrace
{
  private static final TraceComponent tc = Tr.register(Tran.class);

  TrConfig trConfig = new TrConfig();

  Vector staticRecoveryServices;
  RecoveryInterface defaultRecoveryService;

  /**
   * Keyed by GlobalIdentifier; code that reads or writes it synchronizes on the table itself, not
   * on the service.
   */
  Hashtable globalIdTable = new Hashtable();
  Hashtable localIdTable = new Hashtable();
  /**
   * Replay raises it to any larger replayed tid.
   */
  int nextLocalIdentifier;

  DebugBlocker debugBlocker;
  TrMsg trmsg = new TrMsg();
  TrTimer trtimer;
  TrLog trlog = new TrLog();
  TransactionListener[] tranListeners;
  Clock clock;

  RetryLimits eventRetryLimits = new RetryLimits();
  MiscTimeouts eventMiscTimeouts = new MiscTimeouts();
  /**
   * Through the Timeouts constructor, every kind of message gets 30000 ms for retransmit and 1000
   * ms for delivery.
   */
  Timeouts eventRetransmitTimeouts = new Timeouts(30000);
  Timeouts eventDeliveryTimeouts = new Timeouts(1000);
  Options eventOptions = new Options();
  TrmsgOptions trmsgOptions = new TrmsgOptions();

  AbortDataConstants abortDataConstants = new AbortDataConstants();
  PropertyKeyConstants propertyKeyConstants = new PropertyKeyConstants();
  LogRecordConstants logRecordConstants = new LogRecordConstants();

  /**
   * One Application object per identity, so identities compare with ==.
   */
  private final Hashtable applications = new Hashtable();
  private final Vector restartListeners = new Vector();

  /**
   * Head of the list of live records, linked through Trec.next/previous.
   */
  private Trec first;

  Tran(byte[] applId, Clock clock)
  {
    this.clock = clock;
    trtimer = new TrTimer(clock, this);
    trConfig.currentApplId = createApplication(applId);
    // The clock time over 1000, truncated to int: a clock time of 5,000,999 gives epoch 5000.
    trConfig.currentCrashEpoch = (int) (clock.getTime() / 1000);
    // Starts complete; each replay clears it until restart sets it again.
    trConfig.recoveryCompleted = true;
    trConfig.performUnlockActions = true;
    EventProperty.init(this);
    Tr.event(tc, "Tran", trConfig.currentApplId);
  }

  public Transaction begin()
  {
    TransactionRecord t = new TransactionRecord(this, null);
    t.lockFamily();
    t.event_BeginTopLevel();
    t.unlockFamily();
    return t;
  }

  public void registerRecoveryService(RecoveryInterface service)
  {
    Tr.event(tc, "registerRecoveryService", service);
    // Only the last registered service is kept as the default.
    defaultRecoveryService = service;
  }

  /**
   * Rebuild a transaction from its record; until restart, recovery is not
   * complete.
   */
  public void replay(int tid, RecoveryInterface service, byte[] data)
  {
    Tr.entry(tc, "replay", new Integer(tid));
    // Cleared before unpacking, so even a record that fails to unpack leaves recovery incomplete
    // until restart.
    trConfig.recoveryCompleted = false;
    try {
      trlog.trlog_StateRecordUnpack(this, tid, service, data);
    } catch (UnpackFailure e) {
      // A bad record is logged and skipped rather than thrown, so the remaining records can still
      // be replayed.
      Tr.warning(tc, "Cannot replay log record {0}: {1}", new Object[] { new Integer(tid), e });
    }
    Tr.exit(tc, "replay");
  }

  /**
   * Finish what replay rebuilt: count each record, let the listeners bring
   * back their resources, then restart each family.
   */
  public void restart()
  {
    Tr.entry(tc, "restart");
    // One snapshot serves both passes, so records created by listeners during restart are neither
    // recovered nor restarted here; records whose family lock fails are skipped.
    Trec[] all = records();
    for (int i = 0; i < all.length; i++)
      if (all[i].lockFamily()) {
        ((EventRecover) all[i]).event_RecoverTransaction();
        all[i].unlockFamily();
      }
    for (int i = 0; i < restartListeners.size(); i++)
      ((RestartListener) restartListeners.elementAt(i)).duringRestart();
    // Only records with no parent are restarted, once per family, after every record was recovered
    // and the listeners ran.
    for (int i = 0; i < all.length; i++)
      if (all[i].parent() == null && all[i].lockFamily()) {
        ((EventRecover) all[i]).event_RestartTransaction();
        all[i].unlockFamily();
      }
    // Set before afterRestart, so those listeners already see recovery complete.
    trConfig.recoveryCompleted = true;
    for (int i = 0; i < restartListeners.size(); i++)
      ((RestartListener) restartListeners.elementAt(i)).afterRestart();
    Tr.exit(tc, "restart");
  }

  public Application self()
  {
    return trConfig.currentApplId;
  }

  Application createApplication(byte[] contents)
  {
    // The new object is only the lookup key: when an equal one is registered, that one is returned
    // and this one is dropped.
    Application applId = new Application(contents);
    synchronized (applications) {
      Application known = (Application) applications.get(applId);
      if (known != null)
        return known;
      applications.put(applId, applId);
    }
    return applId;
  }

  public PropertyKey createPropertyKey(byte[] contents)
  {
    return new PropertyKey(contents);
  }

  public PropertyValue createPropertyValue(byte[] contents)
  {
    return new PropertyValue(contents);
  }

  public Transaction[] findProperty(PropertyKey key, PropertyValue value)
  {
    Vector results = new Vector();
    forallTransactions(results, new Object[] { key, value }, new TrecIterator() {
      public void execute(Trec t, Object results, Object data)
      {
        Object[] kv = (Object[]) data;
        // With a null value any record holding the key matches; otherwise the value must equal one
        // of the key's values, since List.contains compares with equals.
        if (kv[1] == null ? t.propertyList.isPresent((PropertyKey) kv[0])
            : java.util.Arrays.asList(t.propertyList.retrieve((PropertyKey) kv[0])).contains(kv[1]))
          ((Vector) results).addElement(t);
      }
    });
    Transaction[] found = new Transaction[results.size()];
    results.copyInto(found);
    return found;
  }

  public void addRestartListener(RestartListener listener)
  {
    restartListeners.addElement(listener);
  }

  public void alarm()
  {
    trtimer.alarm();
  }

  synchronized void insert(Trec t)
  {
    // Pushes onto the head, so records lists the newest record first.
    t.next = first;
    t.previous = null;
    if (first != null)
      first.previous = t;
    first = t;
  }

  synchronized void remove(Trec t)
  {
    // After removal both links are null and the record is no longer first, so removing it again
    // changes nothing.
    if (t.previous != null)
      t.previous.next = t.next;
    else if (first == t)
      first = t.next;
    if (t.next != null)
      t.next.previous = t.previous;
    t.next = t.previous = null;
  }

  private synchronized Trec[] records()
  {
    // Copies under the service lock, so callers walk the array without holding it.
    Vector v = new Vector();
    for (Trec t = first; t != null; t = t.next)
      v.addElement(t);
    Trec[] all = new Trec[v.size()];
    v.copyInto(all);
    return all;
  }

  TrecInterface[] listTransactions()
  {
    return records();
  }

  /**
   * Run iterator over every live record.
   */
  void forallTransactions(Vector results, Object data, TrecIterator iterator)
  {
    // The iterator runs unlocked on the snapshot; records inserted or removed meanwhile are not
    // reflected.
    Trec[] all = records();
    for (int i = 0; i < all.length; i++)
      iterator.execute(all[i], results, data);
  }

  /**
   * The record named by an individual global identifier, with its family
   * locked.
   */
  Trec unpackGlobalIdentifier(TrBuffUnpack buff) throws UnpackFailure
  {
    GlobalIdentifier id = GlobalIdentifier.unpack(buff);
    Trec t;
    synchronized (globalIdTable) {
      t = (Trec) globalIdTable.get(id);
    }
    // The table lock is released before the family is locked; on success the caller owns the
    // family lock and must unlock it.
    if (t == null || !t.lockFamily())
      throw new UnpackFailure("unknown transaction");
    return t;
  }

  interface TrecIterator
  {
    void execute(Trec t, Object results, Object data);
  }

  static final class TrConfig
  {
    boolean recoveryCompleted, clientIsEphemeral, performUnlockActions;
    int currentCrashEpoch;
    Application currentApplId;
  }

  static final class RetryLimits
  {
    int commit = 5, prepare = 5, prepareResponse = 5, relativeCommit = 5;
  }

  static final class MiscTimeouts
  {
    int outcomeDefault = 600000;
  }

  /**
   * Milliseconds, per kind of message.
   */
  static final class Timeouts
  {
    int commit, prepare, prepareResponse, migrate, nestedOutcome, nestedOutcomeRequest,
      nestedOutcomeResponse, abort, abandoned, broadcast;

    Timeouts(int ms)
    {
      // Chained assignment gives every kind the same value.
      commit = prepare = prepareResponse = migrate = nestedOutcome = nestedOutcomeRequest =
        nestedOutcomeResponse = abort = abandoned = broadcast = ms;
    }
  }

  static final class Options
  {
    boolean generateBeginTimeProperty, alwaysSendCommitResponse, acceptLastCallOptimization;
  }

  static final class TrmsgOptions
  {
    boolean disableIncrementalDataOptimization;
  }

  static final class AbortDataConstants
  {
    PropertyKey ABORT_SOURCE, ABORT_FORMAT, ABORT_DATA_KEY;
    PropertyValue ABORT_DATA_VALUE;
  }

  static final class LogRecordConstants
  {
    /**
     * The record that stands for prepared and committed at once.
     */
    byte[] LOG_RECORD_COMMIT = { 4 };
  }
}
