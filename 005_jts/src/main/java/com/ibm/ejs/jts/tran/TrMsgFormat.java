package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * Packs the messages sent to other applications, and unpacks and delivers
 * the messages that arrive.
 */
final class TrMsgFormat
{
  private static final TraceComponent tc = Tr.register(TrMsgFormat.class);

  /**
   * Append a message of msgType about rec for site (null when not yet
   * known): the type, the identifier and the family's standard items,
   * closed by item 5; a prepare request then carries the state ticker it
   * asks about.
   */
  void PackMsg(TrBuff buff, int msgType, Trec rec, Object source, Site site,
               Object sourceAddress, Object destinationAddress)
  {
    buff.sourceApplication = rec.ourApplId();
    buff.destinationApplication = (site == null ? null : site.applId);
    buff.packItem(msgType);
    rec.packFullGlobalIdentifier(buff, null, false);
    rec.packStandardItems(buff, site);
    buff.packItem(5);
    if (msgType == 11)
      buff.packInt(site.stateTicker());
  }

  /**
   * Deliver each message of data, sent by source from sourceAddress to
   * myAddress.  A reply (type 2) is to a call made in caller; a request
   * (type 1) makes the transaction it names known here, and is returned
   * active for the call, or null when it may not take part.
   */
  Trec UnpackMsgs(Tran service, TrComm comm, Application source, Address sourceAddress,
                  Address myAddress, byte[] data, Trec caller) throws UnpackFailure
  {
    TrBuffUnpack buff = new TrBuffUnpack(data, service, source, true);
    Trec request = null;
    while (!buff.isEmpty()) {
      int type = buff.unpackItem();
      Trec t = TrLog.unpackPath(buff, service, null, type == 1);
      if (t != null && !t.lockFamily())
        t = null;
      Tr.event(tc, "message " + type, t);
      try {
      unpackStandardItems(buff, t, source);
      if (t == null) {
        // nothing is known of it here: only a prepare request has more
        if (type == 11)
          buff.unpackInt();
        continue;
      }
      TransactionRecord r = (TransactionRecord) t;
      Trec top = t.topAncestor();
      Site site = top.siteList.insert(source);
      site.addAddress(comm, sourceAddress, true);
      switch (type) {
      case 1:
        site.isPotentialController = true;
        r.event_MessageArrival(site, comm, myAddress, sourceAddress);
        if (r.event_RPCArrives(site, comm) == 0)
          request = t;
        break;
      case 2:
        if (t == caller)
          r.event_IdentifyRPC(comm, source, sourceAddress, null);
        r.event_MessageArrival(site, comm, myAddress, sourceAddress);
        if (t == caller)
          r.event_EndRPC(site, comm);
        break;
      case 11:
        r.event_MessageArrival(site, comm, myAddress, sourceAddress);
        r.event_PrepareMessage(buff, site);
        break;
      case 15:
        r.event_MessageArrival(site, comm, myAddress, sourceAddress);
        r.event_MigrateCoordinatorMessage(buff, site);
        break;
      case 52:
        r.event_LostStateMessage(buff, site);
        break;
      case 100:
        t.family.isUnpackingBroadcastMessage = true;
        r.event_MessageArrival(site, comm, myAddress, sourceAddress);
        r.event_BroadcastMessage(buff, site);
        t.family.isUnpackingBroadcastMessage = false;
        break;
      default:
        r.event_MessageArrival(site, comm, myAddress, sourceAddress);
        r.event_StateMessage(buff, site);
        // a controllee still waiting is told the outcome it asks for
        if (!t.family.deleted() && t.family.isGloballyCommitted && site.controllerSite() == top.localSite &&
            !EventSiteState.IS_STATE_RESOLVED(site.state()) && !EventSiteState.IS_STATE_UNINVOLVED(site.state()))
          top.sendLater(site, 51, 0);
      }
      } finally {
        if (t != null)
          t.unlockFamily();
      }
    }
    return request;
  }

  /**
   * What packStandardItems wrote, taken into t's family when t is known:
   * each site's state, when newer than what is known here, and the chain
   * of sites packed that heuristic damage reports follow.
   */
  private void unpackStandardItems(TrBuffUnpack buff, Trec t, Application source) throws UnpackFailure
  {
    Trec top = (t == null ? null : t.topAncestor());
    buff.unpackInt();
    if (top != null)
      top.family.firstSitePacked = top.family.lastSitePacked = null;
    for (int n = buff.unpackInt(); n > 0; n--) {
      Application applId = buff.unpackApplId();
      int state = buff.unpackInt();
      int ticker = buff.unpackInt();
      int flags = buff.unpackInt();
      byte[] controller = buff.unpackBytes();
      if (top == null)
        continue;
      Site site = top.siteList.insert(applId);
      if (applId != top.ourApplId() && ticker > site.stateTicker()) {
        site.setState(state);
        site.setStateTicker(ticker);
        site.setPackedFlags(flags);
        site.setControllerSite(controller.length == 0 ? null
                               : top.siteList.insert(top.service.createApplication(controller)));
      }
      site.nextSitePacked = null;
      if (top.family.lastSitePacked == null)
        top.family.firstSitePacked = site;
      else
        top.family.lastSitePacked.nextSitePacked = site;
      top.family.lastSitePacked = site;
    }
    while (true) {
      switch (buff.unpackItem()) {
      case 18:
        buff.unpackBytes();
        byte[] time = buff.unpackBytes();
        if (top != null && top.family.familyBeginTime == null)
          top.family.familyBeginTime = time;
        break;
      case 20:
        if (top != null)
          ((EventHeuristic) top).event_UnpackHeuristicDamage(buff);
        else
          throw new UnpackFailure("damage report of an unknown transaction");
        break;
      case 5:
        return;
      default:
        throw new UnpackFailure("unknown item");
      }
    }
  }
}
