package com.ibm.ejs.perf.client;

import java.util.Enumeration;

/**
 * A value made of other values, kept in UID order.
 */
public interface PerfGroup extends PerfValue
{
   public int size();
   public Enumeration members();
   public PerfValue firstMember();
   // finds a direct member by name, ignoring case
   public PerfValue find(String name);
   public PerfValue findRecursive(PerfValue searchVal);
   public PerfValue findRecursive(String name);
}
