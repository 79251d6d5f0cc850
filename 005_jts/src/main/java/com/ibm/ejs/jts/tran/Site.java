package com.ibm.ejs.jts.tran;

import java.util.Vector;

/**
 * A site, with the addresses that reach it.
 */
final class Site extends SiteData
{
  private final Vector addresses = new Vector();
  private int current;

  Site(Application applId, Site topLevelSite)
  {
    this.applId = applId;
    this.topLevelSite = (topLevelSite == null ? this : topLevelSite);
  }

  /**
   * Find or add the address reached through comm.  A new address becomes
   * the one in use when current is set.
   */
  SiteAddress addAddress(TrComm comm, Address address, boolean current)
  {
    for (int i = 0; i < addresses.size(); i++) {
      SiteAddress a = (SiteAddress) addresses.elementAt(i);
      if (a.commService == comm && a.address == address)
        return a;
    }
    SiteAddress a = new SiteAddress(comm, address);
    addresses.addElement(a);
    if (current)
      this.current = addresses.size() - 1;
    return a;
  }

  /**
   * Move on to the next known address.
   */
  void alternateAddress()
  {
    if (addresses.size() != 0)
      current = (current + 1) % addresses.size();
  }

  /**
   * The address in use, or null if none is known.
   */
  SiteAddress chooseAddress()
  {
    return addresses.size() == 0 ? null : (SiteAddress) addresses.elementAt(current);
  }

  void packMemberInfo(TrBuff buff)
  {
    buff.packApplId(applId);
    buff.packInt(state());
    buff.packInt(stateTicker());
    buff.packInt(packedFlags());
    buff.packBytes(controllerSite() == null ? new byte[0] : controllerSite().applId.getContents());
  }
}
