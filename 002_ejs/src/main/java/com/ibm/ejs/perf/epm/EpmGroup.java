package com.ibm.ejs.perf.epm;

import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.perf.value.PerfValueGroup;
import com.ibm.ejs.perf.value.PerfValueImpl;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A group of performance data elements.  Its value is a PerfValueGroup of the
 * values of its members; the non-recursive forms give child groups as empty groups.
 */
public class EpmGroup extends EpmData
{
   protected Vector members = new Vector();

   public void add(EpmData elt)
   {
   addMember(elt);
   elt.parent = this;
   }

   // Adds a member once
   protected synchronized void addMember(EpmData elt)
   {
   if (!members.contains(elt)) members.addElement(elt);
   }

   synchronized void remove(EpmData elt)
   {
   members.removeElement(elt);
   }

   public PerfValue getValue()
   {
   return collect(false, false);
   }

   public PerfValue getRecursiveValue()
   {
   return collect(true, false);
   }

   public PerfValue query()
   {
   return collect(false, true);
   }

   public PerfValue recursiveQuery()
   {
   return collect(true, true);
   }

   // The group with its members' values or queries; an inactive group has no members
   private PerfValue collect(boolean recursive, boolean queries)
   {
   long now = System.currentTimeMillis();
   PerfValueGroup res = (PerfValueGroup) stamp(new PerfValueGroup(), now);
   if (!isActive()) return res;
   Enumeration elts;
   synchronized (this) {
      elts = ((Vector) members.clone()).elements();
      }
   while (elts.hasMoreElements()) {
      EpmData elt = (EpmData) elts.nextElement();
      if (elt.defunct) continue;
      if (elt instanceof EpmGroup) {
         EpmGroup grp = (EpmGroup) elt;
         if (!recursive) res.add(grp.stamp(new PerfValueGroup(), now));
         else res.add(grp.collect(true, queries));
         }
      else res.add(queries ? elt.query() : elt.getValue());
      }
   return res;
   }
}
