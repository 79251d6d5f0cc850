package com.ibm.ejs.security;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.security.util.AdminBeanCache;
import com.ibm.ejs.security.util.ByteArray;
import com.ibm.ejs.security.util.Constants;
import com.ibm.ejs.security.util.PermissionCache;
import com.ibm.ejs.sm.beans.Application;
import com.ibm.ejs.sm.beans.ApplicationHome;
import com.ibm.ejs.sm.beans.RepositoryObjectImpl;
import com.ibm.websphere.csi.CSIException;
import com.ibm.websphere.csi.EJBKey;
import com.ibm.websphere.csi.EJBMethodInfo;
import com.ibm.websphere.csi.SecurityCookie;

import java.util.HashMap;

import javax.naming.Context;

import org.omg.Security.Attribute;
import org.omg.Security.CredentialType;
import org.omg.Security.InvalidCredentialType;
import org.omg.SecurityLevel2.Credentials;
import org.omg.SecurityLevel2.CredentialsOperations;

/**
 * AdminSecurityCollaborator extends SecurityCollaborator and
 * performs the security processing of EJB invocations
 * targeted at the administrative beans of the AdminApplication.
 * 
 * <p>
 * Bean methods listed in UNPROTECTED, either by home prefix or by
 * full method name, are treated as unprotected.
 */
public class AdminSecurityCollaborator extends SecurityCollaborator
{
	private static TraceComponent tc = Tr.register(AdminSecurityCollaborator.class);
	
	
	/**
	 * Set when a Bean method and user combination is unprotected - many of the
	 * necessary setup routines are still run, but the authentication check is
	 * bypassed.  
	 */
	private static HashMap		UNPROTECTED		= new HashMap(15);

	static {
		UNPROTECTED.put("BindingHome.", null);
		UNPROTECTED.put("PropertyHome.", null);
		UNPROTECTED.put("ContextHome.", null);

		UNPROTECTED.put("SecurityServerHome.", null);
		UNPROTECTED.put("__homeOfHomesHome.", null);
		UNPROTECTED.put("NsSessionHome.", null);
		UNPROTECTED.put("SeriousEventLoggerHome.create", null);
		UNPROTECTED.put("ModelHome.create", null);
		UNPROTECTED.put("ModelHome.findByName", null);
		//  Instances can be unprotected by explicitly specifying Method level below
		//  Signature is <bean>.getXyzX
		UNPROTECTED.put("ModelHome.getAttributes", null);
		UNPROTECTED.put("ModelHome.getAllCloneAttributes", null);
		UNPROTECTED.put("ModelBean.getAttributes", null);
		UNPROTECTED.put("ModelBean.getAllCloneAttributes", null);
		UNPROTECTED.put("NodeHome.findByName", null);
		UNPROTECTED.put("ServletEngineHome.findAll", null);
		

	}
	
	
	/**
	 * PERMISSION_CACHE_SIZE 
	 */
	public static final String PERMISSION_CACHE_SIZE	=
		"com.ibm.websphere.security.util.PermissionCacheSize";
	
	
	/**
	 * ADMINBEAN_CACHE_SIZE 
	 */
	public static final String ADMINBEAN_CACHE_SIZE	=
		"com.ibm.websphere.security.util.AdminBeanCacheSize";


	/**
	 * Application MBean for "admin" Admin Application.
	 * 
	 */
	private static Application	adminApp		= null;
	

	/**
	 * getAdminApplication method -- map the application name
	 * to the application MBean.
	 * 
	 * @param Initial naming context.
	 * 
	 * @return Application MBean
	 */
	private static Application getAdminApplication(Context ctx) throws Exception
	{
		Application				app		= null;
		
		try {
			ApplicationHome		home	= (ApplicationHome)RepositoryObjectImpl.getHome("ApplicationHome");
					
			app = home.findByName("AdminApplication", false);
		} catch(Exception e) {
			Tr.error(tc, Constants.nls.getString("security.adminapp.notexist", "Admin Application does not exist"));
			throw e;
		}
		
		return app;		
	}

	/**
	 * This method is used to initialize the admin security collaborator.
	 */
	public static void initialize(Context ctx) throws Exception
	{
        String     permissionCacheSize;
        String     adminBeanCacheSize;
        String     initialSize = "25";

		Tr.entry(tc, "initialize");
		
		// 	Initialize base
		SecurityCollaborator.initialize(ctx);
		
		//	Get AdminApplication MBean
		adminApp = getAdminApplication(ctx);
        
		// Create the Admin Bean Cache
		adminBeanCacheSize = null;
		try {
            // Locate adminBeanCacheSize as a system property.
	        adminBeanCacheSize = System.getProperty(ADMINBEAN_CACHE_SIZE);
	        if (adminBeanCacheSize == null)
	        	adminBeanCacheSize = initialSize;
	        if (tc.isDebugEnabled()) 
				Tr.debug(tc, "AdminBean Cache Size: " + adminBeanCacheSize);
	        // Reject a non-numeric size so that the default is used instead.
	        Integer.parseInt(adminBeanCacheSize);
		} catch (NumberFormatException nfe) {
			Tr.debug(tc, "Invalid system parameter for AdminBeanCacheSize.  Setting to default of 25.");
			adminBeanCacheSize = initialSize;
		}

		beanCache = new AdminBeanCache(securityServer, new Integer(adminBeanCacheSize), adminApp);

        // create the permission cache
		permissionCacheSize = null;
		try {
            // Locate permissionCacheSize as a system property.
            permissionCacheSize = System.getProperty(PERMISSION_CACHE_SIZE);
            if (permissionCacheSize == null)
            	permissionCacheSize = initialSize;
            if (tc.isDebugEnabled()) 
				Tr.debug(tc, "Permission Cache Size: " + permissionCacheSize);
            // Reject a non-numeric size so that the default is used instead.
            Integer.parseInt(permissionCacheSize);
		} catch (NumberFormatException nfe) {
			Tr.debug(tc, "Invalid system parameter for PermissionCacheSize.  Setting to default of 25.");
			permissionCacheSize = initialSize;
		}

		permissionCache = new PermissionCache(securityServer, new Integer(permissionCacheSize));


		Tr.exit(tc, "initialize");
	}


	
	/**
	 * isSystemPrincipal method will return true if the given Credentials
	 * object is a server credential; false when there is no current.
	 */
	protected boolean isSystemPrincipal(Credentials cred)
	{
		if (tc.isDebugEnabled())
			Tr.entry(tc, "isSystemPrincipal");
		
	    if (current == null) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "Value of current is NULL, isSystemPrincipal returns false.");
			return false;
		}

		boolean		res	=	current.isServerCred(cred);
		if (tc.isDebugEnabled())
			Tr.exit(tc, "isSystemPrincipal");
		return res;
	}




	/**
	 * isUnprotected method -- true if the home prefix or the full
	 * bean method name is listed in UNPROTECTED.
	 */
	protected boolean isUnprotected(String bmname)
	{
		boolean		result = false;
		StringBuffer	homeName = new StringBuffer(40);

		// Home prefix up to and including the first '.'
		homeName.append(bmname.substring(0, 1 + bmname.indexOf('.')));

		if (UNPROTECTED.containsKey(homeName.toString())) 
			result = true;
		else
			result = UNPROTECTED.containsKey(bmname);
		
		return result;
	}


	/**
	 * preInvoke method is called before an EJB is invoked.  It performs
	 * an implicit authentication based on identities present in the
	 * request and targets.
	 * 
	 * If principal in the context service ownerCredentialList is the resource manager
	 * itself then no setup or clean-up is necessary because the
	 * request originates from within.
	 * 
	 * @return SecurityCookie
	 */
	public SecurityCookie preInvoke(EJBKey bean, EJBMethodInfo method) throws CSIException
	{
	    Credentials[] creds;

	    //  if no security server or security disabled
	    //   no authentication or authorization
	    if (securityServer == null || securityEnabled == false)
	    	return null;

	    // Check first to see if admin ejb is accessing one of its own beans.  Don't perform
	    // check or setup is necessary.
	    Credentials	ownCred	= getOwnedCredentials();
	    try {
		    Attribute[] attrs = ((CredentialsOperations)ownCred).get_attributes(secAttrs);
		    if (attrs != null) {
		    	if (ByteArray.compare(principalNameBytes, attrs[2].value))
					return null;
		    }
	    } catch(Exception e) {
	    }

		//	Obtain received credentials from CSI
	    creds = current.received_credentials();

		// 	Obtain the invocation credentials, if any, so that an
	    // unauthenticated credential can be set up when needed.
	    Credentials	invokedCred	= null;
	    
	    try {
	    	invokedCred	= (Credentials)current.get_credentials(CredentialType.SecInvocationCredentials, false, false, null);
	    } catch(InvalidCredentialType ix) {
	    }
	    SetUnauthenticatedCredIfNeeded(invokedCred, creds);

		// Jump into the authentication/authorization block
		//  all User Registry checks are processed through here
		Credentials[] retCreds = performAuthorization(bean, method, ownCred, creds);

		// Prefer the second returned credential, otherwise the first
	    Credentials	receivedCred	= null;
	    
		if (retCreds != null) {
			if (retCreds[1] != null)
				receivedCred	= retCreds[1];
			else
				receivedCred	= retCreds[0];
		}

		setCredentials(creds, receivedCred, ownCred);

		return SecurityCollaborator.getCookie(retCreds);
	}


	/**
	 * resolveHomeMethod method --> This method maps a method name invoked
	 * against a Home bean into a different value for mapping into
	 * method permissions profiles.
	 */
	protected String resolveHomeMethod(String methodName)
	{
	    // All find methods map to ejbFind; others are resolved by the superclass.
	    if (methodName.startsWith("find"))
	    	methodName = "ejbFind";
	    else
	    	methodName = super.resolveHomeMethod(methodName);
	    return methodName;
	}


}
