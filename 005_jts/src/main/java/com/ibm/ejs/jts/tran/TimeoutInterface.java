package com.ibm.ejs.jts.tran;

/**
 * The action of a timer entry; context is the data given when it was added.
 */
interface TimeoutInterface
{
  void timeout(Object context);
}
