/*
 * Each public method locks the family, runs one event or helper, and unlocks before returning.
 * When the lock fails, the int methods return 100, the void methods do nothing, and
 * retrieveProperty returns an empty array.
 */
package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * A transaction record: the Transaction interface over the events.  Each
 * call locks the family for its duration, so it may be made from a
 * callback, which runs unlocked.
 */
final class TransactionRecord extends EventActive
{
  private static final TraceComponent tc = Tr.register(TransactionRecord.class);

  TransactionRecord(Tran service, Trec parent) { super(service, parent); }

  public int addCallback(int callbackType, TransactionStateListener listener)
  {
    if (!lockFamily())
      return 100;
    int result = addCallback_(callbackType, listener);
    unlockFamily();
    return result;
  }

  public void setCoordinator(Application coordinator, boolean permanent)
  {
    if (!lockFamily())
      return;
    event_ProposeCoordinator(coordinator, permanent, false);
    unlockFamily();
  }

  public void addProperty(PropertyKey key, PropertyValue value)
  {
    if (!lockFamily())
      return;
    addProperty_(key, value);
    unlockFamily();
  }

  public PropertyValue[] retrieveProperty(PropertyKey key)
  {
    if (!lockFamily())
      return new PropertyValue[0];
    PropertyValue[] values = propertyList.retrieve(key);
    unlockFamily();
    return values;
  }

  public int prolongResolution(int delta)
  {
    if (!lockFamily())
      return 100;
    int result = 0;
    // The count is checked before it changes: with a count of 1, a delta of -2 would give -1, so
    // 100 is returned and the count stays 1.
    if (family.resolutionExtensionCount + delta < 0)
      result = 100;
    else {
      family.resolutionExtensionCount += delta;
      // A release may have been the last hold, so finishing is retried; a hold never triggers it.
      if (delta < 0)
        event_TryToFinish();
    }
    unlockFamily();
    return result;
  }

  public int requireDistributedOutcome(int delta)
  {
    if (!lockFamily())
      return 100;
    // Only the sign counts: a delta of 0 or below is passed as false.
    int result = event_RequireDistributedOutcome(delta > 0);
    unlockFamily();
    return result;
  }

  public int requireCompleteOutcome(int delta)
  {
    if (!lockFamily())
      return 100;
    int result = event_RequireCompleteOutcome(delta > 0);
    unlockFamily();
    return result;
  }

  public int commit()
  {
    Tr.entry(tc, "commit", this);
    if (!lockFamily())
      return 100;
    int result = event_EndTopLevel();
    // When the end event refuses, its code is returned at once without waiting.
    if (result == 0)
      event_WaitForResolution();
    unlockFamily();
    Tr.exit(tc, "commit " + result);
    return result;
  }

  public void abort()
  {
    Tr.entry(tc, "abort", this);
    if (!lockFamily())
      return;
    event_Abort(false);
    unlockFamily();
  }

  public void recordHeuristicOutcome(int heuristicOutcome)
  {
    if (!lockFamily())
      return;
    event_RecordHeuristicOutcome(heuristicOutcome);
    unlockFamily();
  }
}
