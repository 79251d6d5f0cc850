/*
 * Holds one bean's settings, which the bean object reads when it starts.
 */
package com.ibm.ejs.sm.active;

/**
 * The configuration of one bean: its jar, schema, store mode and the
 * serialized deployment descriptor.
 */
public class ActiveEnterpriseBeanConfig extends ActiveObjectConfig
{
    private static final long serialVersionUID = 1L;

    private String jarFile;
    /**
     * Passed to the persister of a container-managed bean; the container's own schema name is not
     * used for it.
     */
    private String schemaName;
    private boolean exclusivePersistentStore;
    /**
     * Holds the descriptor in Java serialized form. Start reads one PortableDeploymentDescriptor
     * from it, so null or truncated bytes make the bean's start fail.
     */
    private byte[] deploymentDescriptor;
    private boolean findForUpdate;

    public void setJarFile(String jarFile)
    {
        this.jarFile = jarFile;
    }

    public void setSchemaName(String schemaName)
    {
        this.schemaName = schemaName;
    }

    public String getSchemaName()
    {
        return schemaName;
    }

    public void setExclusivePersistentStore(boolean exclusivePersistentStore)
    {
        this.exclusivePersistentStore = exclusivePersistentStore;
    }

    public boolean getExclusivePersistentStore()
    {
        return exclusivePersistentStore;
    }

    public void setDeploymentDescriptor(byte[] deploymentDescriptor)
    {
        // The array is kept, not copied, so changing it afterwards changes what a later start
        // reads.
        this.deploymentDescriptor = deploymentDescriptor;
    }

    public byte[] getDeploymentDescriptor()
    {
        return deploymentDescriptor;
    }

    public void setFindForUpdate(boolean findForUpdate)
    {
        this.findForUpdate = findForUpdate;
    }

    public boolean getFindForUpdate()
    {
        return findForUpdate;
    }
}
