package com.ibm.ejs.jts.jta;

/**
 * The resource is in a state that does not allow the request.
 */
public class IllegalResourceStateException extends Exception
{
    public IllegalResourceStateException(String msg)
    {
        super(msg);
    }
}
