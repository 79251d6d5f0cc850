package com.ibm.ejs.perf.client;

import java.io.Serializable;

/**
 * A named, UID-tagged snapshot of one piece of performance data.
 * Values are copied by clone and travel to clients by value.
 */
public interface PerfValue extends Serializable, Cloneable
{
   public int getUID();
   public String getName();
   // interval covered by the value, in milliseconds
   public long getTime();
   // time the value was taken, in milliseconds
   public long getSnapshotTime();
   public Object getValue();
   // the change from a previous value of the same data
   public PerfValue delta(PerfValue prevVal);
   // order by UID, then name
   public int compareTo(PerfValue secondElt);
   public Object clone();
}
