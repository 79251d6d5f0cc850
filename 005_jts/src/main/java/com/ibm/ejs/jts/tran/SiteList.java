package com.ibm.ejs.jts.tran;

/**
 * The sites known to one transaction.  Applications are compared by
 * identity, as the service keeps one object per application.
 */
final class SiteList
{
  private final Trec owner;
  Site[] list = new Site[0];

  SiteList(Trec owner)
  {
    this.owner = owner;
  }

  Site lookup(Application applId)
  {
    for (int i = 0; i < list.length; i++)
      if (list[i].applId == applId)
        return list[i];
    return null;
  }

  /**
   * Find the site of applId, adding it if it is new.
   */
  Site insert(Application applId)
  {
    Site site = lookup(applId);
    if (site == null) {
      Trec top = owner.topAncestor();
      site = new Site(applId, top == owner || top == null ? null : top.siteList.insert(applId));
      Site[] longer = new Site[list.length + 1];
      System.arraycopy(list, 0, longer, 0, list.length);
      longer[list.length] = site;
      list = longer;
    }
    return site;
  }
}
