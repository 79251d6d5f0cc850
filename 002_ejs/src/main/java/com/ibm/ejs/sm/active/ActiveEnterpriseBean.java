package com.ibm.ejs.sm.active;

import com.ibm.ejs.container.BeanMetaData;
import com.ibm.ejs.container.BeanPerformanceData;
import com.ibm.ejs.container.EJSContainer;
import com.ibm.ejs.container.EJSHome;
import com.ibm.ejs.perf.epm.Epm;
import com.ibm.ejs.persistence.EJSJDBCPersister;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.agent.AdminAgent;
import com.ibm.ejs.sm.agent.ContainmentPath;
import com.ibm.ejs.sm.exception.ActiveObjectException;
import com.ibm.ejs.util.PortableDeploymentDescriptor;
import com.ibm.ejs.util.jar.EJBJarManager;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * A bean in a container, started from its serialized deployment
 * descriptor; it is also the bean's security metadata.
 */
public class ActiveEnterpriseBean extends ActiveObject
{
    private static final TraceComponent tc = Tr.register(ActiveEnterpriseBean.class);

    // the most bean instances a home keeps pooled
    static final int MAX_POOL_SIZE = 100;

    private ActiveEJBContainer container;
    private PortableDeploymentDescriptor descriptor;

    public ActiveEnterpriseBean(AdminAgent agent, ContainmentPath name, ActiveEJBContainer container)
    {
        super(agent, name);
        this.container = container;
    }

    /**
     * Read back the deployment descriptor through the jar class loader,
     * deploy the bean in its container (a CMP bean with its persister on
     * the container's database) and bind its home under its home name.
     */
    public void start(int flags, ActiveObjectConfig config) throws ActiveObjectException
    {
        Tr.entry(tc, "start", name);
        this.config = config;
        ActiveEnterpriseBeanConfig cfg = (ActiveEnterpriseBeanConfig) config;
        ActiveEJBContainerConfig ccfg = (ActiveEJBContainerConfig) container.getConfig();
        try {
            ClassLoader loader = EJBJarManager.get().getClassLoader();
            ObjectInputStream in = EJBJarManager.get().getObjectInputStream(
                new ByteArrayInputStream(cfg.getDeploymentDescriptor()));
            descriptor = (PortableDeploymentDescriptor) in.readObject();
            in.close();

            EJSJDBCPersister persister = null;
            if (descriptor.getDescriptorType() == 1 && descriptor.getContainerManagedFields() != null) {
                persister = EJSJDBCPersister.create(descriptor, container.getDataSource(), ccfg.getUserName(),
                                                    ccfg.getPassword(), loader, cfg.getSchemaName());
            }
            BeanMetaData bmd = new BeanMetaData(descriptor, loader, persister, cfg.getExclusivePersistentStore(),
                                                this, 0, MAX_POOL_SIZE, cfg.getFindForUpdate());
            // a bean-managed bean takes its connections from the container's pool, in the
            // container's transactions, through the dataSource of its environment
            bmd.envProps.put("dataSource", container.getDataSource());
            EJSContainer c = container.getContainer();
            BeanPerformanceData perfData = null;
            if (!Epm.isDisabled()) {
                perfData = new BeanPerformanceData(bmd, c.configData.name);
            }
            EJSHome home = c.deploy(bmd, perfData);
            // the collaborator checks each call on this bean against its metadata
            if (c.configData.securityCollaborator instanceof ActiveSecurityCollaborator) {
                ((ActiveSecurityCollaborator) c.configData.securityCollaborator).installMetaData(bmd.homeName, this);
            }
            agent.getServer().getRootContext().rebind(descriptor.getBeanHomeName(), home.getWrapper());
        } catch (Exception ex) {
            throw failure(name, ex);
        }
        Tr.exit(tc, "start");
    }

    public void stop() throws ActiveObjectException
    {
        Tr.event(tc, "stop", name);
        descriptor = null;
    }
}
