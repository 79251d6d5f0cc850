/*
 * Holds the state of a transaction record: its links in the transaction tree, its family and site
 * list, its identifiers, flags, counters and registered callbacks. Most fields are package-visible
 * and used directly by the classes that implement the record's events; a few are private and
 * reached only through final accessors.
 */
package com.ibm.ejs.jts.tran;

import java.util.Vector;

/**
 * The data of a transaction record.
 */
abstract class TrecData implements Transaction, TrecInterface
{
  TrecData() { }

  Tran tran, service;

  /**
   * TrecPack climbs parent() to build a full identifier and reads topAncestor()'s site list, so
   * the top ancestor's list stands for the whole family.
   */
  Trec parent, topAncestor, firstChild, nextSibling, nextDeadTransaction;

  Family family;
  SiteList siteList;
  Site localSite;
  PropertyList propertyList = new PropertyList();

  /**
   * Stays null until TrecPack.assignGlobalIdentifier creates it and enters the record in the
   * service's table.
   */
  GlobalIdentifier globalIdentifier;
  Integer localIdentifier;

  boolean isBeginner, isEligibleToEnd, isLocalOnly;
  boolean isLocallyKilled, wasRemotelyKilled, wasRemotelyAborted, wasRemotelyEnded;
  boolean isCWRTcommitPoint, isCWRTtarget, isCWRTquestioner;
  boolean isEphemeralOutcomePossible;
  boolean isLoggingExternalHeuristic, isLoggingInternalHeuristic;
  boolean isUndoing, isForcedOutcomeLogged, isBeforeAbortComplete, initializeCallbacksDone;

  int activityCount, outstandingChildren, outstandingRPCs, locallyActiveRPCs;
  int outgoingBlindRPCs, retriesRemaining, updateStamp, recoveryServiceBeingCalled;

  /**
   * The first reason given for aborting, or 0.
   */
  int abortCode;

  Object abortTimeout;
  EventBlockEvent undoBlockEvent;

  /**
   * Registered callbacks, one slot per type 0 to 9.
   */
  Vector[] callbacks = new Vector[10];

  private Site controllerSite;
  private int childCreationGroupCurrent, childCreationGroupUsed, creationGroupInParent;
  /**
   * The setters below only ever set these true; setStateBits is the one place that can clear them,
   * when a packed bitmap is restored.
   */
  private boolean aborted, killed, undone, ended;

  final Trec parent() { return parent; }
  final Trec topAncestor() { return topAncestor; }
  final Site controllerSite() { return controllerSite; }
  final void setControllerSite(Site site) { controllerSite = site; }

  final int childCreationGroupCurrent() { return childCreationGroupCurrent; }
  final void setChildCreationGroupCurrent(int group) { childCreationGroupCurrent = group; }
  final void incrementChildCreationGroupCurrent() { childCreationGroupCurrent++; }
  final int childCreationGroupUsed() { return childCreationGroupUsed; }
  final void setChildCreationGroupUsed(int group) { childCreationGroupUsed = group; }
  final int creationGroupInParent() { return creationGroupInParent; }
  final void setCreationGroupInParent(int group) { creationGroupInParent = group; }

  final boolean isAborted() { return aborted; }
  final void setIsAborted() { aborted = true; }
  final boolean isKilled() { return killed; }
  final void setIsKilled() { killed = true; }
  final boolean isUndone() { return undone; }
  final void setIsUndone() { undone = true; }
  final boolean isEnded() { return ended; }
  final void setIsEnded_l() { ended = true; }
  /**
   * Restore the state bits TrecPack.pack wrote.
   */
  final void setStateBits(int bits)
  {
    // For example, bits 25 (16 + 8 + 1) restore aborted, ended and beginner, and clear killed,
    // undone and locally killed.
    aborted = (bits & 1) != 0;
    killed = (bits & 2) != 0;
    undone = (bits & 4) != 0;
    ended = (bits & 8) != 0;
    isBeginner = (bits & 16) != 0;
    isLocallyKilled = (bits & 32) != 0;
  }

  final Vector beforePrepareCallbacks() { return callbacks[1]; }
  final Vector beforePrepareTransactionalCallbacks() { return callbacks[2]; }
  final Vector duringResolutionCallbacks() { return callbacks[4]; }
  final Vector afterResolutionCallbacks() { return callbacks[5]; }
  final Vector pleaseCoordinateCallbacks() { return callbacks[8]; }
}
