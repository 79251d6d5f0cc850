package com.ibm.ejs.sm.exception;

/**
 * An operation of the administration service failed.
 */
public class OpException extends Exception
{
    private static final long serialVersionUID = 1L;

    public OpException(String msg)
    {
        super(msg);
    }
}
