/*
 * Starts a server's containers from its configuration and stops them again. When workload
 * management is on, start first registers the server with its server group, through the ORB
 * request interceptor and the repository clients. It then builds one container object for each
 * contained config. stop stops the containers that started, last first.
 */
package com.ibm.ejs.sm.active;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.agent.AdminAgent;
import com.ibm.ejs.sm.agent.ContainmentPath;
import com.ibm.ejs.sm.exception.ActiveObjectException;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.ejs.oa.EJSORB;
import com.ibm.ejs.wlm.client.config.EJSRepositoryClient;
import com.ibm.ejs.wlm.server.config.EJSServerRepositoryClient;
import com.ibm.ejs.wlm.server.config.ServerRequestInterceptor;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The server: starts and stops its containers.
 */
public class ActiveEJBServer extends ActiveObject
{
    private static final TraceComponent tc = Tr.register(ActiveEJBServer.class);

    /**
     * Holds only the containers whose start returned. A container that threw is not added, even if
     * some of its beans had started, so it is not stopped here.
     */
    private Vector containers = new Vector();

    public ActiveEJBServer(AdminAgent agent, ContainmentPath name)
    {
        super(agent, name);
    }

    /**
     * Start every container of the configuration. A container that fails
     * does not stop the others; all failures are thrown together at the end.
     */
    public void start(int flags, ActiveObjectConfig config) throws ActiveObjectException
    {
        Tr.entry(tc, "start", name);
        this.config = config;
        ActiveEJBServerConfig sc = (ActiveEJBServerConfig) config;
        if (sc.isWLMEnabled()) {
            Properties wlm = sc.getWLMProperties();
            // Null when the property is missing; the value is passed on as it is.
            String sgName = (String) wlm.get("com.ibm.ejs.wlm.ContainingServerGroup");
            ORB orb = EJSORB.getORBInstance();
            orb.addRequestInterceptor(ServerRequestInterceptor.initialize(orb, sgName), false);
            // Within its group, the server is known by the name of its path's last element.
            EJSRepositoryClient.addServer(sgName, name.lastElement().getName());
            EJSServerRepositoryClient.initialize(wlm);
        }
        Vector errors = new Vector();
        for (Enumeration e = config.getContainedConfigs(); e.hasMoreElements();) {
            ActiveObjectConfig cc = (ActiveObjectConfig) e.nextElement();
            ActiveEJBContainer container = new ActiveEJBContainer(agent, cc.getName());
            try {
                container.start(flags, cc);
                containers.addElement(container);
            } catch (ActiveObjectException ex) {
                collect(errors, ex);
            }
        }
        if (!errors.isEmpty()) {
            throw new ActiveObjectException(errors);
        }
        Tr.exit(tc, "start");
    }

    public void stop() throws ActiveObjectException
    {
        Tr.entry(tc, "stop", name);
        stopAll(containers);
        Tr.exit(tc, "stop");
    }

    public Enumeration getContainers()
    {
        // Enumerates the live list, so it reflects a later stop, which empties the list.
        return containers.elements();
    }
}
