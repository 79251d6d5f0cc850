package com.ibm.ejs.jts.tran;

/**
 * Builds the records the service gives its recovery services.
 */
final class TrLog
{
  /**
   * A record of the given type (0 state, 1 prepare, 2 heuristic): the
   * type, the transaction's identifier, properties, state and family, then
   * what the type adds.
   */
  byte[] trlog_StateRecordPack(Trec t, int type)
  {
    TrBuff buff = new TrBuff();
    buff.isMessageData = false;
    buff.packItem(type);
    t.packFullGlobalIdentifier(buff, null, false);
    t.propertyList.pack(buff);
    t.pack(buff, true);
    t.packStandardItems(buff, null);
    EventRecover r = (EventRecover) t;
    switch (type) {
    case 1: r.event_PackPrepareChange(buff); break;
    case 2: r.event_PackExternalHeuristic(buff); break;
    default: r.event_PackNoChange(buff); break;
    }
    return buff.contents();
  }

  /**
   * Rebuild the transaction of a record trlog_StateRecordPack wrote, as the
   * transaction tid of recovery, and replay its prepare or state part.
   */
  Trec trlog_StateRecordUnpack(Tran service, int tid, RecoveryInterface recovery, byte[] data)
    throws UnpackFailure
  {
    TrBuffUnpack buff = new TrBuffUnpack(data, service, null, false);
    buff.unpackItem();
    Trec t = unpackPath(buff, service, null, true);
    if (t == null)
      throw new UnpackFailure("no transaction");
    if (!t.lockFamily())
      throw new UnpackFailure("transaction deleted");
    try {
      synchronized (service.localIdTable) {
        t.localIdentifier = new Integer(tid);
        service.localIdTable.put(t.localIdentifier, t);
        if (tid > service.nextLocalIdentifier)
          service.nextLocalIdentifier = tid;
      }
      expect(buff, 17);
      t.propertyList.unpack(buff, service);
      unpackState(buff, t, true);
      t.family.familyUpdateStamp = buff.unpackInt();
      t.family.firstSitePacked = t.family.lastSitePacked = null;
      for (int n = buff.unpackInt(); n > 0; n--) {
        Site site = unpackMemberInfo(buff, t.topAncestor());
        if (t.family.lastSitePacked == null)
          t.family.firstSitePacked = site;
        else
          t.family.lastSitePacked.nextSitePacked = site;
        t.family.lastSitePacked = site;
      }
      EventRecover r = (EventRecover) t;
      r.event_ReplayStateRecord();
      while (true) {
        switch (buff.unpackItem()) {
        case 18:
          buff.unpackBytes();
          t.family.familyBeginTime = buff.unpackBytes();
          break;
        case 20:
          ((EventHeuristic) t).event_UnpackHeuristicDamage(buff);
          break;
        case 3:
          Trec relative = unpackPath(buff, service, t, true);
          expect(buff, 17);
          relative.propertyList.unpack(buff, service);
          unpackState(buff, relative, false);
          unpackMemberInfo(buff, relative);
          break;
        case 13:
          r.event_PrepareLogRecord(buff, null, recovery);
          return t;
        case 14:
          r.event_StateLogRecord(buff, null, recovery);
          return t;
        default:
          throw new UnpackFailure("unknown item");
        }
      }
    } finally {
      t.unlockFamily();
    }
  }

  private static void expect(TrBuffUnpack buff, int item) throws UnpackFailure
  {
    if (buff.unpackItem() != item)
      throw new UnpackFailure("item " + item + " expected");
  }

  /**
   * The records on a path packFullGlobalIdentifier wrote below relativeTo;
   * the last one is returned, or null when it is not known.  With create,
   * a record not known yet is made when its parent is known.
   */
  static Trec unpackPath(TrBuffUnpack buff, Tran service, Trec relativeTo, boolean create)
    throws UnpackFailure
  {
    Trec t = relativeTo;
    boolean known = true;
    for (int depth = buff.unpackInt(); depth > 0; depth--) {
      GlobalIdentifier id = GlobalIdentifier.unpack(buff);
      synchronized (service.globalIdTable) {
        Trec rec = (Trec) service.globalIdTable.get(id);
        if (rec == null && create && known) {
          rec = new TransactionRecord(service, t);
          rec.globalIdentifier = id;
          service.globalIdTable.put(id, rec);
        }
        known = rec != null;
        t = rec;
      }
    }
    buff.unpackItem();
    return t;
  }

  /**
   * Item 16 and the state TrecPack.pack wrote.
   */
  private static void unpackState(TrBuffUnpack buff, Trec t, boolean full) throws UnpackFailure
  {
    expect(buff, 16);
    t.setStateBits(buff.unpackInt());
    t.setCreationGroupInParent(buff.unpackInt());
    t.setChildCreationGroupCurrent(buff.unpackInt());
    if (full) {
      t.abortCode = buff.unpackInt();
      t.updateStamp = buff.unpackInt();
    }
  }

  /**
   * The site Site.packMemberInfo wrote, in t's list.
   */
  private static Site unpackMemberInfo(TrBuffUnpack buff, Trec t) throws UnpackFailure
  {
    Site site = t.siteList.insert(buff.unpackApplId());
    site.setState(buff.unpackInt());
    site.setStateTicker(buff.unpackInt());
    site.setPackedFlags(buff.unpackInt());
    byte[] controller = buff.unpackBytes();
    if (controller.length != 0)
      site.setControllerSite(t.topAncestor().siteList.insert(t.service.createApplication(controller)));
    return site;
  }
}
