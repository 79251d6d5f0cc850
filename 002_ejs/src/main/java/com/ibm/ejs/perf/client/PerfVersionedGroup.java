package com.ibm.ejs.perf.client;

/**
 * A group whose members keep versions; updates are merged into them.
 */
public interface PerfVersionedGroup extends PerfGroup
{
   // returns the previous maximum
   public int setMaxNumVersions(int num);
   public void update(PerfValue value);
}
