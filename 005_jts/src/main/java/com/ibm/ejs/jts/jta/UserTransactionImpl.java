/*
 * Gives application code the JTA UserTransaction calls on the thread's transaction, each turned
 * into a call on Current or on the TransactionImpl that JTSXA reports for the thread. begin turns
 * the CosTransactions nesting refusal into the JTA exception. commit, rollback and setRollbackOnly
 * need a transaction and throw IllegalStateException without one, while getStatus answers without
 * one.
 */
package com.ibm.ejs.jts.jta;

import com.ibm.ejs.jts.jts.Current;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.omg.CosTransactions.SubtransactionsUnavailable;

/**
 * Demarcates the thread's transaction.  Commit and rollback leave the
 * thread without a transaction, whatever their outcome.
 */
public class UserTransactionImpl implements UserTransaction, java.io.Serializable
{
    private static final TraceComponent tc = Tr.register(UserTransactionImpl.class);

    public void begin() throws NotSupportedException, SystemException
    {
        Tr.entry(tc, "begin");
        try {
            Current.begin();
        } catch (SubtransactionsUnavailable e) {
            Tr.exit(tc, "begin: nested");
            throw new NotSupportedException("Nested transactions are not supported");
        }
        Tr.exit(tc, "begin");
    }

    public void commit()
        throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
               SecurityException, IllegalStateException, SystemException
    {
        TransactionImpl tx = transaction();
        // transaction() is called outside the try, so with no transaction the
        // IllegalStateException leaves before suspend runs; once a transaction is found, the
        // finally suspends it even when commit throws.
        try {
            tx.commit();
        } finally {
            Current.suspend();
        }
    }

    public void rollback() throws IllegalStateException, SecurityException, SystemException
    {
        TransactionImpl tx = transaction();
        // Same shape as commit: a missing transaction throws before the try, and a failed rollback
        // still ends in suspend.
        try {
            tx.rollback();
        } finally {
            Current.suspend();
        }
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException
    {
        transaction().setRollbackOnly();
    }

    public int getStatus() throws SystemException
    {
        // Having no transaction is a status, not an error: STATUS_NO_TRANSACTION is returned where
        // the other methods throw.
        TransactionImpl tx = JTSXA.getTransaction();
        return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
    }

    /**
     * Transactions the thread begins from now on are marked rollback-only
     * after seconds; 0 for no limit.
     */
    public void setTransactionTimeout(int seconds) throws SystemException
    {
        Current.set_timeout(seconds);
    }

    private TransactionImpl transaction() throws SystemException
    {
        TransactionImpl tx = JTSXA.getTransaction();
        if (tx == null)
            throw new IllegalStateException("No transaction");
        return tx;
    }
}
