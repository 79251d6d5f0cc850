// Stands in for the EJB 1.0 per-method transaction and isolation control.
package javax.ejb.deployment;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * The method is kept as its name and argument type names, since Method is
 * not serializable. With no method it holds the bean's defaults.
 */
public class ControlDescriptor implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final int TX_NOT_SUPPORTED = 0;
    public static final int TX_BEAN_MANAGED = 1;
    public static final int TX_REQUIRED = 2;
    public static final int TX_SUPPORTS = 3;
    public static final int TX_REQUIRES_NEW = 4;
    public static final int TX_MANDATORY = 5;

    private String methodName;
    private String[] argumentTypes;
    private int transactionAttribute;
    private int isolationLevel;

    public ControlDescriptor() { }

    public ControlDescriptor(Method m)
    {
        methodName = m.getName();
        Class[] types = m.getParameterTypes();
        argumentTypes = new String[types.length];
        for (int i = 0; i < types.length; i++)
            argumentTypes[i] = types[i].getName();
    }

    /** Null for the bean's default control. */
    public String getMethodName() { return methodName; }
    public String[] getArgumentTypes() { return argumentTypes; }

    public int getTransactionAttribute() { return transactionAttribute; }
    public void setTransactionAttribute(int t) { transactionAttribute = t; }

    /** One of the java.sql.Connection TRANSACTION_ values. */
    public int getIsolationLevel() { return isolationLevel; }
    public void setIsolationLevel(int i) { isolationLevel = i; }
}
