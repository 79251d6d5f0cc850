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

    // an exception for a single failure of the object at path
    public static ActiveObjectException failure(ContainmentPath path, Throwable ex)
    {
        Vector errors = new Vector();
        errors.addElement(new ActiveObjectError(path, ex));
        return new ActiveObjectException(errors);
    }

    // stop the given objects, the last first, and empty the vector; the
    // errors of all that failed are thrown together at the end
    public static void stopAll(Vector objects) throws ActiveObjectException
    {
        Vector errors = new Vector();
        for (int i = objects.size() - 1; i >= 0; i--) {
            try {
                ((ActiveObject) objects.elementAt(i)).stop();
            } catch (ActiveObjectException ex) {
                collect(errors, ex);
            }
        }
        objects.removeAllElements();
        if (!errors.isEmpty()) {
            throw new ActiveObjectException(errors);
        }
    }

    // add the errors of a failed contained object to the given list
    protected static void collect(Vector errors, ActiveObjectException ex)
    {
        for (Enumeration e = ex.getErrors(); e.hasMoreElements();) {
            errors.addElement(e.nextElement());
        }
    }
}
