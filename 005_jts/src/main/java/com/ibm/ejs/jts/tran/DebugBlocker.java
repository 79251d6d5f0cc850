package com.ibm.ejs.jts.tran;

/**
 * Replaces the wait of a blocked event while debugging.
 */
interface DebugBlocker
{
  void block();
  void wakeup();
}
