package com.ibm.ejs.jts.tran;

/**
 * A transaction of the service, as seen by the layers above it.
 * Local states: 7 active, 8 prepared, 10 prepared read-only, 6 committed,
 * 3 aborted; once finished, 0 after a commit and 1 after an abort.
 */
public interface Transaction
{
  int localIdentifier();

  /**
   * Register a listener for one callback type (0 before abort, 1 before
   * prepare, 2 before prepare transactional, 3 after prepare, 4 during
   * resolution, 5 after resolution, 6 after CWRT, 7 after finished, 8 please
   * coordinate, 9 heuristic damage).  Returns 0 when registered.
   */
  int addCallback(int callbackType, TransactionStateListener listener);

  void setCoordinator(Application coordinator, boolean permanent);

  TransactionService service();

  void addProperty(PropertyKey key, PropertyValue value);

  PropertyValue[] retrieveProperty(PropertyKey key);

  /**
   * Hold (delta > 0) or release (delta < 0) the finish of a resolved
   * transaction.  Returns 0, or 100 when the count would go below zero.
   */
  int prolongResolution(int delta);

  int requireDistributedOutcome(int delta);

  int requireCompleteOutcome(int delta);

  /**
   * End a top-level transaction and wait until it is resolved.  Returns 0,
   * or the refusal code of the end event; the outcome is in getLocalState.
   */
  int commit();

  void abort();

  int getLocalState();

  /**
   * 1 heuristic abort, 2 heuristic commit, 3 both.
   */
  void recordHeuristicOutcome(int heuristicOutcome);
}
