package com.ibm.ejs.jts.tran;

/**
 * Told when the service restarts from its recovery services.
 */
public interface RestartListener
{
  void duringRestart();
  void afterRestart();
}
