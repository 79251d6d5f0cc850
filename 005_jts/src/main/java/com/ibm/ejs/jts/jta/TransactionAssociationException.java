package com.ibm.ejs.jts.jta;

/**
 * A resource could not be associated with a transaction branch.
 */
public class TransactionAssociationException extends Exception
{
    public TransactionAssociationException(String msg)
    {
        super(msg);
    }
}
