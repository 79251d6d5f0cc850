package com.ibm.ejs.perf.client;

/**
 * The history of one piece of data on the client: its last versions and its query.
 */
public interface PerfVersioned extends PerfValue
{
   public PerfValue getCurrentValue();
   // dist versions back; 0 is the current version
   public PerfValue getPreviousValue(int dist);
   public int getNumVersions();
   // returns the previous maximum
   public int setMaxNumVersions(int num);
   public void update(PerfValue value);
   public PerfValue query();
   public String getDescription();
}
