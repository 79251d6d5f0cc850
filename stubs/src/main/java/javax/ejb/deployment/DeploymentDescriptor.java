// Stands in for the EJB 1.0 deployment descriptor base class.
package javax.ejb.deployment;

import java.io.Serializable;
import java.util.Properties;

import javax.naming.Name;

/**
 * Each property is a bare field with no checks or copies: getters give back the reference last
 * set, and null or false before any set.
 */
public class DeploymentDescriptor implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Name beanHomeName;
    private String enterpriseBeanClassName;
    private String homeInterfaceClassName;
    private String remoteInterfaceClassName;
    private boolean reentrant;
    private Properties environmentProperties;
    private ControlDescriptor[] controlDescriptors;

    public Name getBeanHomeName() { return beanHomeName; }
    public void setBeanHomeName(Name n) { beanHomeName = n; }

    public String getEnterpriseBeanClassName() { return enterpriseBeanClassName; }
    public void setEnterpriseBeanClassName(String s) { enterpriseBeanClassName = s; }

    public String getHomeInterfaceClassName() { return homeInterfaceClassName; }
    public void setHomeInterfaceClassName(String s) { homeInterfaceClassName = s; }

    public String getRemoteInterfaceClassName() { return remoteInterfaceClassName; }
    public void setRemoteInterfaceClassName(String s) { remoteInterfaceClassName = s; }

    public boolean isReentrant() { return reentrant; }
    public void setReentrant(boolean b) { reentrant = b; }

    public Properties getEnvironmentProperties() { return environmentProperties; }
    public void setEnvironmentProperties(Properties p) { environmentProperties = p; }

    public ControlDescriptor[] getControlDescriptor() { return controlDescriptors; }
    public void setControlDescriptor(ControlDescriptor[] c) { controlDescriptors = c; }
}
