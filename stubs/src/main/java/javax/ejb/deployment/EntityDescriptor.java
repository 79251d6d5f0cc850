// Stands in for the EJB 1.0 entity bean deployment descriptor.
package javax.ejb.deployment;

/**
 * The container-managed fields are kept by name, since Field is not serializable.
 */
public class EntityDescriptor extends DeploymentDescriptor
{
    private static final long serialVersionUID = 1L;

    private String primaryKeyClassName;
    private String[] containerManagedFields;

    public String getPrimaryKeyClassName() { return primaryKeyClassName; }
    public void setPrimaryKeyClassName(String s) { primaryKeyClassName = s; }

    public String[] getContainerManagedFields() { return containerManagedFields; }
    public void setContainerManagedFields(String[] f) { containerManagedFields = f; }
}
