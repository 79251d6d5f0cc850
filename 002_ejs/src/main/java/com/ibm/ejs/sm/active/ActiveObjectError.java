/*
 * Pairs a failed object's path with its exception, so that one exception can report the failures
 * of many objects.
 */
package com.ibm.ejs.sm.active;

import com.ibm.ejs.sm.agent.ContainmentPath;

import java.io.Serializable;

/**
 * The failure of one active object: its path and the exception.
 */
public class ActiveObjectError implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ContainmentPath name;
    private Throwable exception;

    public ActiveObjectError(ContainmentPath name, Throwable exception)
    {
        this.name = name;
        this.exception = exception;
    }

    public Throwable getException()
    {
        return exception;
    }

    public String toString()
    {
        // Reads as the path string, a colon and a space, then the exception's own string.
        return name + ": " + exception;
    }
}
