package com.ibm.ejs.jts.tran;

/**
 * Receives the times of the steps of a commit; each returns its own time.
 */
interface PerformanceMetrics
{
  long commitRequested();
  long preparing(long commitRequestTime);
  long committing(long preparingTime);
}
