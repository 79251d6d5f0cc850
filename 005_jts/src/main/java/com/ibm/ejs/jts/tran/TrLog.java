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
}
