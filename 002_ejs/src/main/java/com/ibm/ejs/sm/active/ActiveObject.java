package com.ibm.ejs.sm.active;

import com.ibm.ejs.sm.agent.AdminAgent;
import com.ibm.ejs.sm.agent.ContainmentPath;
import com.ibm.ejs.sm.exception.ActiveObjectException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A running part of the server (the server, a container, a bean), named by
 * its containment path and started from its configuration.
 */
public abstract class ActiveObject
{
    protected AdminAgent agent;
    protected ContainmentPath name;
    protected ActiveObjectConfig config;

    protected ActiveObject(AdminAgent agent, ContainmentPath name)
    {
        this.agent = agent;
        this.name = name;
    }

    public ContainmentPath getName()
    {
        return name;
    }

    public ActiveObjectConfig getConfig()
    {
        return config;
    }

    /**
     * Start from the configuration; flags has no defined values and is
     * passed on unchanged.
     */
    public abstract void start(int flags, ActiveObjectConfig config) throws ActiveObjectException;

    public abstract void stop() throws ActiveObjectException;

    // an exception for a single failure of this object
    protected ActiveObjectException failure(Throwable ex)
    {
        Vector errors = new Vector();
        errors.addElement(new ActiveObjectError(name, ex));
        return new ActiveObjectException(errors);
    }

    // add the errors of a failed contained object to the given list
    protected static void collect(Vector errors, ActiveObjectException ex)
    {
        for (Enumeration e = ex.getErrors(); e.hasMoreElements();) {
            errors.addElement(e.nextElement());
        }
    }
}
