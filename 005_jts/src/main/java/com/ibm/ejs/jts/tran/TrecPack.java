package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * Packs the identity and state of a transaction record into a buffer, for
 * messages and log records.
 */
abstract class TrecPack extends Trec
{
  private static final TraceComponent tc = Tr.register(TrecPack.class);

  TrecPack(Tran service, Trec parent) { super(service, parent); }

  /**
   * The global identifier, assigned and entered in the table on first use.
   */
  final GlobalIdentifier assignGlobalIdentifier()
  {
    if (globalIdentifier == null) {
      globalIdentifier = new GlobalIdentifier(ourApplId(), getTid());
      synchronized (service.globalIdTable) {
        service.globalIdTable.put(globalIdentifier, this);
      }
    }
    return globalIdentifier;
  }

  /**
   * The identifier of this record alone: creator and ticker.
   */
  final void packIndividualGlobalIdentifier(TrBuff buff)
  {
    assignGlobalIdentifier().pack(buff);
  }

  /**
   * The count of records on the path, then the individual identifiers from
   * the top down to this record.  The path starts below relativeTo when that
   * is an ancestor, else at the top.  A last item tells whether the state
   * is unchanged since it was last packed.
   */
  final void packFullGlobalIdentifier(TrBuff buff, Trec relativeTo, boolean noChanges)
  {
    int depth = 0;
    Trec t;
    for (t = this; t != null && t != relativeTo; t = t.parent())
      depth++;
    Trec[] path = new Trec[depth];
    t = this;
    for (int i = depth; --i >= 0; t = t.parent())
      path[i] = t;
    buff.packInt(depth);
    for (int i = 0; i < depth; i++)
      path[i].packIndividualGlobalIdentifier(buff);
    buff.packItem(noChanges ? 1 : 0);
  }

  /**
   * The family's stamp, its sites, system properties and heuristic damage.
   * The sites packed are chained from family.firstSitePacked, in the order
   * the damage acknowledgements follow.
   */
  final void packStandardItems(TrBuff buff, Site destination)
  {
    Tr.entry(tc, "packStandardItems", this);
    Site[] sites = topAncestor().siteList.list;
    buff.packInt(family.currentStamp());
    buff.packInt(sites.length);
    family.firstSitePacked = family.lastSitePacked = null;
    for (int i = 0; i < sites.length; i++) {
      Site site = sites[i];
      site.packMemberInfo(buff);
      site.wasPacked = true;
      site.nextSitePacked = null;
      if (family.lastSitePacked == null)
        family.firstSitePacked = site;
      else
        family.lastSitePacked.nextSitePacked = site;
      family.lastSitePacked = site;
    }
    event_FamilyPropertyPack(buff);
    if (family.damagedSites != null)
      event_PackHeuristicDamage(buff);
    Tr.exit(tc, "packStandardItems");
  }

  /**
   * Item 16 and the state of this record: a bitmap (aborted, killed, undone,
   * ended, beginner, locally killed), the creation groups and, when full,
   * the abort reason and update stamp.
   */
  final void pack(TrBuff buff, boolean full)
  {
    buff.packItem(16);
    buff.packInt((isAborted() ? 1 : 0) | (isKilled() ? 2 : 0) | (isUndone() ? 4 : 0) |
                 (isEnded() ? 8 : 0) | (isBeginner ? 16 : 0) | (isLocallyKilled ? 32 : 0));
    buff.packInt(creationGroupInParent());
    buff.packInt(childCreationGroupCurrent());
    if (full) {
      buff.packInt(abortCode);
      buff.packInt(updateStamp);
    }
  }
}
