/*
 * Routes administrative calls by containment path to active objects and creates each object on its
 * first request. invokeActiveObject finds or builds the object under the table's lock, then picks
 * a public method by name and argument count and calls it reflectively. Every failure comes back
 * as an ActiveObjectException. stop takes all objects out of the table and stops them together.
 */
package com.ibm.ejs.sm.agent;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.active.ActiveObject;
import com.ibm.ejs.sm.exception.ActiveObjectException;
import com.ibm.ejs.sm.server.ManagedServer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Carries requests to the active objects of a server. The object for a path
 * is created on its first request, from the type of the path's last element.
 */
public class AdminAgent
{
    private static final TraceComponent tc = Tr.register(AdminAgent.class);

    static final String ACTIVE_PACKAGE = "com.ibm.ejs.sm.active.";

    private ManagedServer server;
    /**
     * Keyed by path. Paths are equal when their strings are equal, so two separately built paths
     * with the same elements find the same object.
     */
    private Hashtable activeObjects = new Hashtable();

    public AdminAgent(ManagedServer server)
    {
        this.server = server;
    }

    public ManagedServer getServer()
    {
        return server;
    }

    public ActiveObject getActiveObject(ContainmentPath path)
    {
        return (ActiveObject) activeObjects.get(path);
    }

    /**
     * Call the named method of the active object at path with the params
     * as arguments, and return its result.
     */
    public Object invokeActiveObject(ContainmentPath path, String method, ParamList params)
        throws ActiveObjectException
    {
        Tr.entry(tc, "invokeActiveObject", new Object[] { path, method });
        try {
            ActiveObject ao;
            // The lock ensures that two first requests for one path build a single object; the
            // method call itself runs outside the lock.
            synchronized (activeObjects) {
                ao = (ActiveObject) activeObjects.get(path);
                if (ao == null) {
                    // The type names the class: type ActiveEJBServer gives
                    // com.ibm.ejs.sm.active.ActiveEJBServer. That class needs a public constructor
                    // taking the agent and the path.
                    Class c = Class.forName(ACTIVE_PACKAGE + path.lastElement().getType());
                    ao = (ActiveObject) c.getConstructor(new Class[] { AdminAgent.class, ContainmentPath.class })
                        .newInstance(new Object[] { this, path });
                    activeObjects.put(path, ao);
                }
            }
            Method[] methods = ao.getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                // Methods are matched by name and argument count only. Among overloads with the
                // same count, the first in getMethods order wins, and that order is not fixed.
                if (methods[i].getName().equals(method)
                    && methods[i].getParameterTypes().length == params.size()) {
                    Object result = methods[i].invoke(ao, params.toArray());
                    Tr.exit(tc, "invokeActiveObject", result);
                    return result;
                }
            }
            throw new NoSuchMethodException(method);
        } catch (InvocationTargetException ex) {
            // The object's own failure passes through unchanged; any other exception it throws is
            // wrapped with this path.
            if (ex.getTargetException() instanceof ActiveObjectException) {
                throw (ActiveObjectException) ex.getTargetException();
            }
            throw ActiveObject.failure(path, ex.getTargetException());
        } catch (Exception ex) {
            throw ActiveObject.failure(path, ex);
        }
    }

    /**
     * Stop every active object.
     */
    public void stop() throws ActiveObjectException
    {
        Tr.entry(tc, "stop");
        Vector objects;
        synchronized (activeObjects) {
            // Copied and cleared under the lock, so a new request creates a fresh object.
            // Hashtable order is unspecified, so the stop order is unspecified too.
            objects = new Vector(activeObjects.values());
            activeObjects.clear();
        }
        ActiveObject.stopAll(objects);
        Tr.exit(tc, "stop");
    }
}
