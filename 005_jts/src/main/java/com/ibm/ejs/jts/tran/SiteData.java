/*
 * Holds what one transaction knows of a single application in it. Protocol code reads and writes
 * the package-visible counters and flags directly, while the site state, the controller and the
 * heuristic and participation flags sit behind accessors. merge ORs in flags from another
 * transaction's entry for the same application. packedFlags and setPackedFlags turn flags into a
 * bit mask and back, for the bytes that Site.packMemberInfo writes.
 */
package com.ibm.ejs.jts.tran;

import java.util.Vector;

/**
 * What a transaction knows of one application (site) taking part in it.
 */
abstract class SiteData
{
  /**
   * Set once in Site's constructor. SiteList.lookup matches it with ==, so each application must
   * be represented by a single Application object.
   */
  Application applId;

  /**
   * The entry for the same application in the top-level transaction's list.
   */
  Site topLevelSite;

  /**
   * Next site in the family's chain of sites packed into the last message.
   */
  Site nextSitePacked;

  int crashEpoch, ticker, tickerUpdateStamp, updateStamp;
  int outgoingRPCs, repliesPromised;
  int localDataAcknowledged, remoteDataInMinimalPiggyback;
  byte[] minimalPiggybackMessage;
  Vector partialOutcomeAcknowledgements;

  boolean hasSeenIncomingBroadcast, hasSeenOutgoingBroadcast;
  boolean isIncomingBroadcastTarget, isOutgoingBroadcastTarget;
  boolean isPotentialControlleeInQuestion, isPrepareRecursive, isPrepareValid;
  boolean mustBePrepared, hasBeenAskedToPrepare, isPotentialController, wasPacked;

  /**
   * state holds one of the codes that EventSiteState tests, and getLocalState reads it from the
   * top ancestor's local site. stateTicker is packed beside it by Site.packMemberInfo.
   */
  private int state, stateTicker;
  private Site controllerSite;
  private boolean isControllerLost;
  private boolean hasForcedHeuristicAbort, hasForcedHeuristicCommit;
  private boolean hasRecordedHeuristicAbort, hasRecordedHeuristicCommit;
  private boolean hasRequestedHeuristicDamageReports, hasRequestedPromptFinish;
  private boolean hasLostWork, hasCrashed;
  private boolean isDirectParticipant, isIndirectParticipant, isProposedCoordinator;
  private boolean willNotCoordinate, isReachable, isRecoverable, isReliablyTransitivelyReachable;
  private boolean wantsOutcome, knowsOutcome;
  /**
   * Starts at Integer.MAX_VALUE and keeps that value until setOutcomeRequirementLimit replaces it.
   */
  private int outcomeRequirementLimit = Integer.MAX_VALUE;

  final int state() { return state; }
  final void setState(int state) { this.state = state; }
  final int stateTicker() { return stateTicker; }
  final void incrementStateTicker() { stateTicker++; }
  final void setStateTicker(int ticker) { stateTicker = ticker; }
  final Site controllerSite() { return controllerSite; }
  final void setControllerSite(Site site) { controllerSite = site; }
  final boolean isControllerLost() { return isControllerLost; }
  final void setIsControllerLost(boolean lost) { isControllerLost = lost; }

  final boolean hasForcedHeuristicAbort() { return hasForcedHeuristicAbort; }
  final void setHasForcedHeuristicAbort() { hasForcedHeuristicAbort = true; }
  final boolean hasForcedHeuristicCommit() { return hasForcedHeuristicCommit; }
  final void setHasForcedHeuristicCommit() { hasForcedHeuristicCommit = true; }
  final boolean hasRecordedHeuristicAbort() { return hasRecordedHeuristicAbort; }
  final void setHasRecordedHeuristicAbort() { hasRecordedHeuristicAbort = true; }
  final boolean hasRecordedHeuristicCommit() { return hasRecordedHeuristicCommit; }
  final void setHasRecordedHeuristicCommit() { hasRecordedHeuristicCommit = true; }
  /**
   * True as soon as any one of the four forced or recorded heuristic flags is set. packedFlags
   * sends this as bit 64.
   */
  final boolean hasHeuristics()
  {
    return hasForcedHeuristicAbort || hasForcedHeuristicCommit ||
      hasRecordedHeuristicAbort || hasRecordedHeuristicCommit;
  }
  final boolean hasRequestedHeuristicDamageReports() { return hasRequestedHeuristicDamageReports; }
  final void setHasRequestedHeuristicDamageReports() { hasRequestedHeuristicDamageReports = true; }
  final void setHasRequestedPromptFinish() { hasRequestedPromptFinish = true; }
  final int outcomeRequirementLimit() { return outcomeRequirementLimit; }
  final void setOutcomeRequirementLimit(int limit) { outcomeRequirementLimit = limit; }
  final boolean hasLostWork() { return hasLostWork; }
  final boolean hasCrashed() { return hasCrashed; }
  final void setHasCrashed() { hasCrashed = true; }

  /**
   * The no-argument setters can only turn a flag on. In this class, only setPackedFlags and
   * setIsControllerLost can turn a flag off.
   */
  final boolean isDirectParticipant() { return isDirectParticipant; }
  final void setIsDirectParticipant_l() { isDirectParticipant = true; }
  final boolean isIndirectParticipant() { return isIndirectParticipant; }
  final void setIsIndirectParticipant_l() { isIndirectParticipant = true; }
  final boolean isProposedCoordinator() { return isProposedCoordinator; }
  final void setIsProposedCoordinator() { isProposedCoordinator = true; }
  final boolean willNotCoordinate() { return willNotCoordinate; }
  final void setWillNotCoordinate() { willNotCoordinate = true; }
  final boolean isReachable() { return isReachable; }
  final void setIsReachable() { isReachable = true; }
  final boolean isRecoverable() { return isRecoverable; }
  final void setIsRecoverable() { isRecoverable = true; }
  final boolean isReliablyTransitivelyReachable() { return isReliablyTransitivelyReachable; }
  final void setIsReliablyTransitivelyReachable() { isReliablyTransitivelyReachable = true; }

  final boolean wantsOutcome() { return wantsOutcome; }
  final void setWantsOutcome() { wantsOutcome = true; }
  final boolean knowsOutcome() { return knowsOutcome; }
  /**
   * The site has the outcome of t.
   */
  final void setKnowsOutcome_d(Trec t) { knowsOutcome = true; }
  /**
   * The site and every site it controls have the outcome; a site that
   * never took part needs none.
   */
  final boolean subtreeKnowsOutcome()
  {
    // Reads only knowsOutcome and isIndirectParticipant. For example, a site with neither flag set
    // counts as knowing, so event_ProcessDangerousTransactionAcknowledgement does not wait for it.
    return knowsOutcome || !isIndirectParticipant;
  }

  /**
   * Take in what another transaction knows of the same application.
   */
  final SiteData merge(Site other)
  {
    // Flags are only ever raised, never cleared. A site that was direct or indirect in other
    // becomes indirect here. Returning this lets calls be chained.
    if (other.isDirectParticipant() || other.isIndirectParticipant()) isIndirectParticipant = true;
    if (other.isReachable()) isReachable = true;
    if (other.isRecoverable()) isRecoverable = true;
    if (other.isReliablyTransitivelyReachable()) isReliablyTransitivelyReachable = true;
    if (other.wantsOutcome()) wantsOutcome = true;
    if (other.willNotCoordinate()) willNotCoordinate = true;
    return this;
  }

  /**
   * Restore the flags packedFlags gave, but for the heuristics.
   */
  final void setPackedFlags(int flags)
  {
    // Every flag is assigned from its own bit, so bits that are absent clear flags that were set
    // before. Bit 64 is not read, which means heuristic flags are never restored. For example, 69
    // = 1|4|64 sets direct and recoverable, clears the other four and ignores 64.
    isDirectParticipant = (flags & 1) != 0;
    isIndirectParticipant = (flags & 2) != 0;
    isRecoverable = (flags & 4) != 0;
    isReliablyTransitivelyReachable = (flags & 8) != 0;
    willNotCoordinate = (flags & 16) != 0;
    hasCrashed = (flags & 32) != 0;
  }

  /**
   * The flags other applications learn of this site.
   */
  final int packedFlags()
  {
    // Bits 1 to 32 match the ones setPackedFlags reads, and 64 reports hasHeuristics. For example,
    // a direct participant that has crashed and has no other flags packs as 1|32 = 33.
    return (isDirectParticipant ? 1 : 0) | (isIndirectParticipant ? 2 : 0) |
      (isRecoverable ? 4 : 0) | (isReliablyTransitivelyReachable ? 8 : 0) |
      (willNotCoordinate ? 16 : 0) | (hasCrashed ? 32 : 0) | (hasHeuristics() ? 64 : 0);
  }
}
