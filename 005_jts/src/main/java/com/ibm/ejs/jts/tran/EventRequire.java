package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * An abstract class which provides a portion
 * of the event_* methods required by the service.
 * The methods provided by this class concentrate on
 * outcome control and outcome delivery.
 */
abstract class EventRequire extends EventRpc implements TranTrace
{
  private static final TraceComponent tc =
    Tr.register(EventRequire.class);

  EventRequire(Tran service,Trec parent)
  {
    super(service,parent);
  }

  ////////////////////////////////////////////////////
  // begin of interface Events to Trec Family methods
  ////////////////////////////////////////////////////

  final int event_RequireDistributedOutcome(boolean set)
  {
    Tr.entry(tc,"event_RequireDistributedOutcome",this);

    // Once prepare logging has started or the family is prepared or resolved, the count is frozen
    // and 100 is returned.
    if(family.isLoggingPrepare
    || family.isLocallyPrepared
    || family.isLocallyResolved)
    {
      Tr.exit(tc,"cannot change after becoming prepared");
      return 100;
    }

    if(set)
      family.distributedOutcomeRequirements++;
    else
    {
      // The counter never goes below zero; removing with none outstanding returns 100.
      if(family.distributedOutcomeRequirements == 0)
      {
        Tr.exit(tc,"no requirements outstanding");
        return 100;
      }
      family.distributedOutcomeRequirements--;
    }

    Tr.exit(tc,"event_RequireDistributedOutcome");

    return 0;
  }

  /**
   * Adds or removes a requirement for a complete outcome in the
   * transaction family.
   *
   * @param set boolean indicating if a complete completion is required.
   */
  final int event_RequireCompleteOutcome(boolean set)
  {
    Tr.entry(tc,"event_RequireCompleteOutcome",this);

    // Only additions are refused once finish was imminent or local resolution completed; removals
    // are still allowed.
    if((family.wasFinishEverImminent || family.isLocalResolutionComplete) && set)
    {
      Tr.exit(tc,"cannot change after becoming prepared");
      return 100;
    }

    if(set)
      family.completeOutcomeRequirements++;
    else
    {
      if(family.completeOutcomeRequirements == 0)
      {
        Tr.exit(tc,"no requirements outstanding");
        return 100;
      }
      family.completeOutcomeRequirements--;
    }

    Tr.exit(tc,"event_RequireCompleteOutcome");

    return 0;
  }

  final int event_SetOutcomeRequirementLimit(int milliseconds)
  {
    Tr.event(tc,"event_SetOutcomeRequirementLimit",this);

    // The limit is stored on the top-level site, so it applies to the whole tree.
    localSite.topLevelSite.setOutcomeRequirementLimit(milliseconds);

    return 0;
  }

  final int event_SetDefaultOutcomeDeliveryLimit(int milliseconds)
  {
    Tr.event(tc,"event_SetDefaultOutcomeDeliveryLimit",this);

    // This sets the service-wide default; event_SetOutcomeDeliveryLimit sets the limit for one
    // family only.
    service.eventMiscTimeouts.outcomeDefault = milliseconds;

    return 0;
  }

  final int event_SetOutcomeDeliveryLimit(int milliseconds)
  {
    Tr.event(tc,"event_SetOutcomeDeliveryLimit",this);

    family.outcomeDeliveryLimit = milliseconds;

    return 0;
  }

  final int event_RequestPromptFinish()
  {
    Tr.event(tc,"event_RequestPromptFinish",this);

    family.promptFinishRequested = true;
    localSite.topLevelSite.setHasRequestedPromptFinish();

    return 0;
  }

  ////////////////////////////////////////////////////
  // end of interface Events to Trec Family methods
  ////////////////////////////////////////////////////

}
