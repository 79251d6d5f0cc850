package com.ibm.ejs.jts.tran;

/**
 * Packs the messages sent to other applications.
 */
final class TrMsgFormat
{
  /**
   * Append a message of msgType about rec for site (null when not yet
   * known): the type, the identifier and the family's standard items,
   * closed by item 5.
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
  }
}
