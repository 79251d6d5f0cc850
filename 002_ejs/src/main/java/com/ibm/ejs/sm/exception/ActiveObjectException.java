package com.ibm.ejs.sm.exception;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A request to active objects failed; carries one ActiveObjectError for
 * each object that failed.
 */
public class ActiveObjectException extends Exception
{
    private static final long serialVersionUID = 1L;

    private Vector errors;

    public ActiveObjectException(Vector errors)
    {
        super(errors.size() + " active object error(s): " + errors);
        this.errors = errors;
    }

    public Enumeration getErrors()
    {
        return errors.elements();
    }
}
