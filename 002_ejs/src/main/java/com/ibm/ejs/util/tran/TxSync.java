package com.ibm.ejs.util.tran;

/**
 * A participant in a SyncDriver: told before and after its transaction
 * completes. tx is the transaction's coordinator.
 */
public interface TxSync {
    public void beforeCompletion() throws Exception;
    public void beforeCompletionFinally() throws Exception;
    public void afterCompletion(boolean committed, Object tx);
}
