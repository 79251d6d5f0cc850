package com.ibm.websphere.csi;

import java.security.Identity;
import java.security.Principal;

/**
 * What a container asks of its security collaborator around each bean
 * method call, and for the bean's caller.
 */
public interface SecurityCollaborator
{
    // throws when the caller may not invoke the method
    public SecurityCookie preInvoke(EJBKey key, EJBMethodInfo methodInfo) throws CSIException;

    // given the cookie that preInvoke returned for the call
    public void postInvoke(EJBKey key, EJBMethodInfo methodInfo, SecurityCookie cookie) throws CSIException;

    public Identity getCallerIdentity();

    public Principal getCallerPrincipal();

    public boolean isCallerInRole(String roleName);

    public boolean isCallerInRole(Identity roleId);
}
