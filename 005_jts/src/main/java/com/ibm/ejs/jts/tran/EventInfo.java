package com.ibm.ejs.jts.tran;

/**
 * Queries on a transaction record.
 */
abstract class EventInfo extends EventMessage
{
  EventInfo(Tran service, Trec parent) { super(service, parent); }

  public final int localIdentifier()
  {
    return getTid();
  }

  public final TransactionService service()
  {
    return service;
  }

  /**
   * The family's state, or 3 for a killed record of a family that is not
   * aborted as a whole.
   */
  public final int getLocalState()
  {
    int state = topAncestor().localSite.state();
    return isKilled() && !EventSiteState.IS_STATE_FULLY_ABORTED(state) ? 3 : state;
  }
}
