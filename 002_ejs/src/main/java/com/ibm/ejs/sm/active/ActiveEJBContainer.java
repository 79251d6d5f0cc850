/*
 * Builds one container from its configuration and runs the beans inside it. start loads the
 * configured implementation class, builds its config data from the admin agent's server and
 * initializes it, then starts a bean object for each contained config. During their own start the
 * beans call back into getConfig, getDataSource and getContainer. stop destroys the container,
 * then stops the started beans, last first.
 */
package com.ibm.ejs.sm.active;

import com.ibm.ejs.container.EJSContainer;
import com.ibm.ejs.container.EJSContainerConfigData;
import com.ibm.ejs.container.tran.TransactionControlImpl;
import com.ibm.ejs.dbm.jdbcext.DataSourceImpl;
import com.ibm.ejs.dbm.jdbcext.PoolSpec;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.agent.AdminAgent;
import com.ibm.ejs.sm.agent.ContainmentPath;
import com.ibm.ejs.sm.exception.ActiveObjectException;
import com.ibm.ejs.sm.server.ManagedServer;
import com.ibm.ejs.util.tran.SyncDriverFactory;
import com.ibm.websphere.csi.SecurityCollaborator;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.Context;

/**
 * A container: created from its configured implementation class, given its
 * settings, and filled with its beans.
 */
public class ActiveEJBContainer extends ActiveObject
{
    private static final TraceComponent tc = Tr.register(ActiveEJBContainer.class);

    /**
     * Null until start creates it, and null again after stop.
     */
    private EJSContainer container;
    private EJSContainerConfigData configData;
    /**
     * Created by the first getDataSource call and then shared by every bean of this container.
     */
    private DataSourceImpl dataSource;
    /**
     * Holds only the beans whose start returned; a bean that failed is left out, so stop never
     * reaches it.
     */
    private Vector beans = new Vector();

    public ActiveEJBContainer(AdminAgent agent, ContainmentPath name)
    {
        super(agent, name);
    }

    /**
     * Create the container and start its beans.
     */
    public void start(int flags, ActiveObjectConfig config) throws ActiveObjectException
    {
        Tr.entry(tc, "start", name);
        // Set first because the beans, and getDataSource, read this container's settings back
        // through getConfig.
        this.config = config;
        ActiveEJBContainerConfig cfg = (ActiveEJBContainerConfig) config;
        try {
            // The container must exist before createConfigData, which hands it to the transaction
            // control. A missing class, a class without a public no-argument constructor or one
            // that is not an EJSContainer fails here and is rethrown as a single-error failure for
            // this path, before any bean starts.
            container = (EJSContainer) Class.forName(cfg.getImplClass()).newInstance();
            configData = createConfigData(cfg);
            container.initialize(configData);
        } catch (Exception ex) {
            throw failure(name, ex);
        }

        Vector errors = new Vector();
        // A failing bean does not stop the rest: with three beans where the second fails, the
        // first and third are started and kept, and the second's errors are thrown after the loop.
        for (Enumeration e = cfg.getContainedConfigs(); e.hasMoreElements();) {
            ActiveObjectConfig bc = (ActiveObjectConfig) e.nextElement();
            ActiveEnterpriseBean bean = new ActiveEnterpriseBean(agent, bc.getName(), this);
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
        // Destroyed before the beans are stopped; it is null when start failed before the
        // container was created.
        if (container != null) {
            container.destroy();
        }
        container = null;
        stopAll(beans);
        Tr.exit(tc, "stop");
    }

    public EJSContainerConfigData getConfigData()
    {
        return configData;
    }

    public EJSContainer getContainer()
    {
        return container;
    }

    // the pool of the container's database, made on first use
    synchronized DataSourceImpl getDataSource()
    {
        ActiveEJBContainerConfig cfg = (ActiveEJBContainerConfig) config;
        // Only the first call builds the pool, so settings changed later don't reach it; the
        // method is synchronized so beans starting at the same time share one pool. start must
        // have set config before the first call.
        if (dataSource == null) {
            // The pool is named by the last path element, and the configured pool size is its
            // second PoolSpec argument.
            dataSource = new DataSourceImpl(name.lastElement().getName(), cfg.getSmDbUrl(), cfg.getUserName(),
                                            cfg.getPassword(), new PoolSpec(0, cfg.getConnectionPoolSize(), 0, 0, 0));
        }
        return dataSource;
    }

    /**
     * The container's config data: the ORB, a transaction control for this
     * container on the server's transaction service, the security
     * collaborator if one is named, and the cache settings.
     */
    private EJSContainerConfigData createConfigData(ActiveEJBContainerConfig cfg) throws Exception
    {
        ManagedServer server = agent.getServer();
        org.omg.CosTransactions.Current txService = server.getTransactionService();
        TransactionControlImpl txCtrl = new TransactionControlImpl(txService, container,
            new SyncDriverFactory(txService), cfg.getServerTranTimeout(), cfg.getClientInactivityTimeout());
        SecurityCollaborator secColl = null;
        if (cfg.getSecurityCollaboratorClassName() != null) {
            // the collaborator class sets itself up from the name space before its first use
            Class scClass = Class.forName(cfg.getSecurityCollaboratorClassName());
            // initialize is looked up as a public method taking a Context and invoked with no
            // receiver, so it must be static; the collaborator is then built with its no-argument
            // constructor. Any failure here reaches start, which throws it as this path's failure
            // before the container is initialized.
            scClass.getMethod("initialize", new Class[] { Context.class })
                .invoke(null, new Object[] { server.getRootContext() });
            secColl = (SecurityCollaborator) scClass.newInstance();
        }
        return new EJSContainerConfigData(server.getORB(), txCtrl, secColl, name.lastElement().getName(),
                                          cfg.getCacheSize(), cfg.getCacheSoftLimit(), cfg.getCacheHardLimit(),
                                          cfg.getCacheSweepInterval(), cfg.getPassivationDir());
    }
}
