package com.ibm.ejs.sm.active;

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

    private PortableDeploymentDescriptor descriptor;

    public ActiveEnterpriseBean(AdminAgent agent, ContainmentPath name)
    {
        super(agent, name);
    }

    /**
     * Read back the deployment descriptor; its classes resolve through the
     * jar class loader.
     */
    public void start(int flags, ActiveObjectConfig config) throws ActiveObjectException
    {
        Tr.entry(tc, "start", name);
        this.config = config;
        byte[] dd = ((ActiveEnterpriseBeanConfig) config).getDeploymentDescriptor();
        try {
            ObjectInputStream in = EJBJarManager.get().getObjectInputStream(new ByteArrayInputStream(dd));
            descriptor = (PortableDeploymentDescriptor) in.readObject();
            in.close();
        } catch (Exception ex) {
            throw failure(ex);
        }
        Tr.exit(tc, "start");
    }

    public void stop() throws ActiveObjectException
    {
        Tr.event(tc, "stop", name);
        descriptor = null;
    }
}
