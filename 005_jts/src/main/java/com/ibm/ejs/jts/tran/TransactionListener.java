package com.ibm.ejs.jts.tran;

/**
 * Told when families and transactions are first used, and when a
 * transaction becomes active or inactive.
 */
public interface TransactionListener
{
  void familyInitialize(Transaction transaction);
  void initialize(Transaction transaction);
  void activate(Transaction transaction);
  void deactivate(Transaction transaction);
}
