// Stands in for the EJB 1.0 session bean deployment descriptor.
package javax.ejb.deployment;

/**
 * Unset, both ints are 0: STATELESS_SESSION with a zero timeout.
 */
public class SessionDescriptor extends DeploymentDescriptor
{
    private static final long serialVersionUID = 1L;

    public static final int STATELESS_SESSION = 0;
    public static final int STATEFUL_SESSION = 1;

    private int sessionTimeout;
    private int stateManagementType;

    public int getSessionTimeout() { return sessionTimeout; }
    public void setSessionTimeout(int t) { sessionTimeout = t; }

    public int getStateManagementType() { return stateManagementType; }
    public void setStateManagementType(int t) { stateManagementType = t; }
}
