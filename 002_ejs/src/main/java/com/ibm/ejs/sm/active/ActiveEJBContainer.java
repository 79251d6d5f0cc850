package com.ibm.ejs.sm.active;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.agent.AdminAgent;
import com.ibm.ejs.sm.agent.ContainmentPath;
import com.ibm.ejs.sm.exception.ActiveObjectException;
import com.ibm.ejs.sm.server.ManagedServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A container: created from its configured implementation class, given its
 * settings, and filled with its beans.
 */
public class ActiveEJBContainer extends ActiveObject
{
    private static final TraceComponent tc = Tr.register(ActiveEJBContainer.class);

    // the container's side is reached by class name
    static final String CONFIG_DATA_CLASS = "com.ibm.ejs.container.EJSContainerConfigData";
    static final String TX_CONTROL_CLASS = "com.ibm.ejs.container.tran.TransactionControlImpl";
    static final String SYNC_DRIVER_FACTORY_CLASS = "com.ibm.ejs.util.tran.SyncDriverFactory";

    private Object container;
    private Object configData;
    private Vector beans = new Vector();

    public ActiveEJBContainer(AdminAgent agent, ContainmentPath name)
    {
        super(agent, name);
    }

    /**
     * Create the container and start its beans. Without its implementation
     * class a container can hold no beans: one with none starts empty, one
     * with beans fails.
     */
    public void start(int flags, ActiveObjectConfig config) throws ActiveObjectException
    {
        Tr.entry(tc, "start", name);
        this.config = config;
        ActiveEJBContainerConfig cfg = (ActiveEJBContainerConfig) config;
        Class implClass;
        try {
            implClass = Class.forName(cfg.getImplClass());
        } catch (ClassNotFoundException ex) {
            if (cfg.getContainedConfigs().hasMoreElements()) {
                throw failure(ex);
            }
            Tr.event(tc, "Container implementation {0} not present, container started empty",
                     new Object[] { cfg.getImplClass() });
            Tr.exit(tc, "start");
            return;
        }
        try {
            container = implClass.newInstance();
            configData = createConfigData(cfg);
            implClass.getMethod("initialize", new Class[] { configData.getClass() })
                .invoke(container, new Object[] { configData });
        } catch (InvocationTargetException ex) {
            throw failure(ex.getTargetException());
        } catch (Exception ex) {
            throw failure(ex);
        }

        Vector errors = new Vector();
        for (Enumeration e = cfg.getContainedConfigs(); e.hasMoreElements();) {
            ActiveObjectConfig bc = (ActiveObjectConfig) e.nextElement();
            ActiveEnterpriseBean bean = new ActiveEnterpriseBean(agent, bc.getName());
            try {
                bean.start(flags, bc);
                beans.addElement(bean);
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
        Vector errors = new Vector();
        for (int i = beans.size() - 1; i >= 0; i--) {
            try {
                ((ActiveObject) beans.elementAt(i)).stop();
            } catch (ActiveObjectException ex) {
                collect(errors, ex);
            }
        }
        beans.removeAllElements();
        container = null;
        if (!errors.isEmpty()) {
            throw new ActiveObjectException(errors);
        }
        Tr.exit(tc, "stop");
    }

    public Object getConfigData()
    {
        return configData;
    }

    /**
     * The container's config data: the ORB, a transaction control for this
     * container on the server's transaction service, the security
     * collaborator if one is named, and the cache settings.
     */
    private Object createConfigData(ActiveEJBContainerConfig cfg) throws Exception
    {
        ManagedServer server = agent.getServer();
        Object txService = server.getTransactionService();
        Object txCtrl = create(TX_CONTROL_CLASS, new Object[] {
            txService, container, create(SYNC_DRIVER_FACTORY_CLASS, new Object[] { txService }),
            new Integer(cfg.getServerTranTimeout()), new Integer(cfg.getClientInactivityTimeout()) });
        Object secColl = null;
        if (cfg.getSecurityCollaboratorClassName() != null) {
            secColl = Class.forName(cfg.getSecurityCollaboratorClassName()).newInstance();
        }
        return create(CONFIG_DATA_CLASS, new Object[] {
            server.getORB(), txCtrl, secColl, name.lastElement().getName(),
            new Integer(cfg.getCacheSize()), new Integer(cfg.getCacheSoftLimit()),
            new Integer(cfg.getCacheHardLimit()), new Long(cfg.getCacheSweepInterval()),
            cfg.getPassivationDir() });
    }

    // an instance of the named class from its public constructor of that many arguments
    private static Object create(String className, Object[] args) throws Exception
    {
        Constructor[] ctors = Class.forName(className).getConstructors();
        for (int i = 0; i < ctors.length; i++) {
            if (ctors[i].getParameterTypes().length == args.length) {
                return ctors[i].newInstance(args);
            }
        }
        throw new NoSuchMethodException(className + " with " + args.length + " arguments");
    }
}
