package com.ibm.ejs.jts.jta;

/**
 * A resource could not be disassociated from its transaction branch.
 */
public class TransactionDisassociationException extends Exception
{
    public TransactionDisassociationException(String msg)
    {
        super(msg);
    }
}
