/*
 * Sums the values of its members into one: newValue walks a copy of the member list, skips removed
 * members and empty values, and combines the rest into the first value found, dropping them if
 * that value is not combinable. The inherited getValue then stamps the sum with the aggregate's
 * own name and UID.
 */
package com.ibm.ejs.perf.epm;

import com.ibm.ejs.perf.client.PerfCombinableValue;
import com.ibm.ejs.perf.client.PerfEmpty;
import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.perf.value.PerfValueEmpty;
import com.ibm.ejs.perf.value.PerfValueImpl;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The sum of the values of its members.  A member added twice counts once.
 */
public class EpmAggregate extends EpmData
{
   protected Vector members = new Vector();

   public synchronized void add(EpmData elt)
   {
   if (!members.contains(elt)) members.addElement(elt);
   }

   protected PerfValueImpl newValue(long now)
   {
   PerfValue res = null;
   Enumeration elts;
   synchronized (this) {
      elts = ((Vector) members.clone()).elements();
      }
   while (elts.hasMoreElements()) {
      EpmData elt = (EpmData) elts.nextElement();
      if (elt.defunct) continue;
      PerfValue val = elt.getValue();
      if (val instanceof PerfEmpty) continue;
      if (res == null) res = val;
      else if (res instanceof PerfCombinableValue) ((PerfCombinableValue) res).combine(val);
      }
   // With no usable member the result is empty.
   return (res == null) ? new PerfValueEmpty() : (PerfValueImpl) res;
   }
}
