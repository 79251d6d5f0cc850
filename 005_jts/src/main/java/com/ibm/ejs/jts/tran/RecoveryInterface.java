package com.ibm.ejs.jts.tran;

/**
 * A service that keeps the records of transactions.  prepare and write
 * return 0 when the record is kept, 1 to refuse it, 2 when nothing needs
 * keeping.
 */
public interface RecoveryInterface
{
  int prepare(Transaction transaction, byte[] data, Optimizations optimizations);

  int write(Transaction transaction, byte[] data, Optimizations optimizations);

  /**
   * The transaction is finished; its records may go.
   */
  void finish(Transaction transaction, Optimizations optimizations);

  /**
   * A recovery service that also wants to hear of each local commit.
   */
  public interface Commit
  {
    void commit(Transaction transaction, Optimizations optimizations);
  }

  /**
   * Hints for a write; none are defined, and null means none.
   */
  public static class Optimizations
  {
  }
}
