package com.ibm.ejs.jts.tran;

/**
 * The transaction service.
 */
public abstract class TransactionService
{
  /**
   * Create a service for the application whose identity is applId.
   */
  public static TransactionService create(byte[] applId)
  {
    return new Tran(applId, new Clock());
  }

  /**
   * Begin a top-level transaction.
   */
  public abstract Transaction begin();

  /**
   * The service used to log every transaction from now on.
   */
  public abstract void registerRecoveryService(RecoveryInterface service);

  /**
   * Rebuild a transaction from a record read back from a recovery service.
   */
  public abstract void replay(int tid, RecoveryInterface service, byte[] data);

  /**
   * Finish the transactions replay rebuilt, once every record is replayed.
   */
  public abstract void restart();

  public abstract Application self();

  public abstract PropertyKey createPropertyKey(byte[] contents);

  public abstract PropertyValue createPropertyValue(byte[] contents);

  /**
   * The transactions holding key, with value when value is not null.
   */
  public abstract Transaction[] findProperty(PropertyKey key, PropertyValue value);

  public abstract void addRestartListener(RestartListener listener);

  /**
   * Called by the clock when an alarm it was given is due.
   */
  public abstract void alarm();
}
