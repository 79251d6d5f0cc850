package com.ibm.ejs.util;

import com.ibm.ejs.deployment.DeploymentUtil;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.ejb.deployment.ControlDescriptor;
import javax.ejb.deployment.DeploymentDescriptor;
import javax.ejb.deployment.EntityDescriptor;
import javax.ejb.deployment.SessionDescriptor;
import javax.naming.Name;

/**
 * A serializable view of a bean's deployment descriptor. Everything is
 * worked out when it is built, with the remote interface loaded through
 * the given loader; the loader itself is not kept.
 * <p>
 * Attribute tables hold "TransactionAttribute" and "IsolationLevel" as
 * Integer; method tables also hold "Name" and "ArgumentTypes" (String[]
 * of Class.getName() forms).
 */
public class PortableDeploymentDescriptor implements Serializable
{
    private static final long serialVersionUID = 1L;

    private DeploymentDescriptor dd;
    private Properties beanDefaults = new Properties();
    private Vector methodAttributes = new Vector();
    private Properties[] remoteMethodAttributes;

    public PortableDeploymentDescriptor(DeploymentDescriptor dd, ClassLoader loader)
        throws ClassNotFoundException
    {
        this.dd = dd;
        ControlDescriptor[] cds = dd.getControlDescriptor();
        for (int i = 0; cds != null && i < cds.length; i++) {
            Properties p = new Properties();
            p.put("TransactionAttribute", new Integer(cds[i].getTransactionAttribute()));
            p.put("IsolationLevel", new Integer(cds[i].getIsolationLevel()));
            if (cds[i].getMethodName() == null) {
                beanDefaults = p;
            } else {
                p.put("Name", cds[i].getMethodName());
                p.put("ArgumentTypes", cds[i].getArgumentTypes());
                methodAttributes.addElement(p);
            }
        }

        // remote methods in DeploymentUtil.getMethods order; a method no
        // control names gets an empty table, that is the bean defaults
        Method[] methods = DeploymentUtil.getMethods(loader.loadClass(dd.getRemoteInterfaceClassName()));
        remoteMethodAttributes = new Properties[methods.length];
        for (int i = 0; i < methods.length; i++) {
            remoteMethodAttributes[i] = new Properties();
            for (int j = 0; j < methodAttributes.size(); j++) {
                Properties p = (Properties) methodAttributes.elementAt(j);
                if (methods[i].getName().equals(p.get("Name")) &&
                    Arrays.equals(argumentTypes(methods[i]), (String[]) p.get("ArgumentTypes")))
                {
                    remoteMethodAttributes[i] = p;
                }
            }
        }
    }

    private static String[] argumentTypes(Method m)
    {
        Class[] types = m.getParameterTypes();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++)
            names[i] = types[i].getName();
        return names;
    }

    /** 0 for a session bean, 1 for an entity bean. */
    public int getDescriptorType()
    {
        return (dd instanceof SessionDescriptor) ? 0 : 1;
    }

    public int getSessionTimeout()
    {
        return ((SessionDescriptor) dd).getSessionTimeout();
    }

    /** 1 for a stateful session bean. */
    public int getStateManagementType()
    {
        return ((SessionDescriptor) dd).getStateManagementType();
    }

    /** The field names for container-managed persistence, else null. */
    public Object getContainerManagedFields()
    {
        return (dd instanceof EntityDescriptor) ? ((EntityDescriptor) dd).getContainerManagedFields() : null;
    }

    public String getPrimaryKeyClassName()
        throws DeploymentAttributeIsNotApplicableException
    {
        if (!(dd instanceof EntityDescriptor))
            throw new DeploymentAttributeIsNotApplicableException("primary key of a session bean");
        return ((EntityDescriptor) dd).getPrimaryKeyClassName();
    }

    /** The descriptor names no associated beans. */
    public Hashtable getAssociatedBeans()
        throws DeploymentAttributeIsNotApplicableException
    {
        throw new DeploymentAttributeIsNotApplicableException("associated beans");
    }

    public Name getBeanHomeName()
    {
        return dd.getBeanHomeName();
    }

    public String getEnterpriseBeanClassName()
    {
        return dd.getEnterpriseBeanClassName();
    }

    public String getHomeInterfaceClassName()
    {
        return dd.getHomeInterfaceClassName();
    }

    public String getRemoteInterfaceClassName()
    {
        return dd.getRemoteInterfaceClassName();
    }

    public Properties getEnvironmentProperties()
    {
        return dd.getEnvironmentProperties();
    }

    public boolean getReentrant()
    {
        return dd.isReentrant();
    }

    public Properties getBeanDefaultDeploymentAttributes()
    {
        return beanDefaults;
    }

    /** The attributes of remote method i, in DeploymentUtil.getMethods order. */
    public Properties getRemoteMethodDeploymentAttributes(int i)
    {
        return remoteMethodAttributes[i];
    }

    /** The attributes of every method a control names. */
    public Enumeration getAllMethodDeploymentAttributes()
    {
        return methodAttributes.elements();
    }
}
