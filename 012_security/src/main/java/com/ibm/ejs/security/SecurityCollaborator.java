/*
 * Enforces access rules for calls to enterprise bean methods. A concrete subclass supplies
 * preInvoke, which can call performAuthorization to resolve the required permissions for the home
 * or bean method. It then picks the caller's credential and matches it against permissions granted
 * to special groups, the caller's access id and its group ids. The two-slot credential array that
 * performAuthorization returns can be wrapped in a SecurityCookie so that postInvoke puts those
 * credentials back on the security Current. Static state is shared by every collaborator and is
 * filled by initialize, which must run before any check: the Current, the security server, the
 * configuration and the caches. The inner Delegation types choose which credential an outgoing
 * call runs under.
 */
package com.ibm.ejs.security;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.ISecurityLocalObjectBaseL13Impl.CredentialsImpl;
import com.ibm.ISecurityLocalObjectBaseL13Impl.CurrentImpl;
import com.ibm.ISecurityUtilityImpl.SecurityAttributeList;
import com.ibm.ISecurityUtilityImpl.StringBytesConversion;
import com.ibm.ejs.jts.jts.Current;
import com.ibm.ejs.oa.EJSORB;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.security.ltpa.LTPAConfig;
import com.ibm.ejs.security.ltpa.LTPAConfigAttributes;
import com.ibm.ejs.security.ltpa.LTPAConfigHome;
import com.ibm.ejs.security.util.BeanCache;
import com.ibm.ejs.security.util.Cache;
import com.ibm.ejs.security.util.CacheException;
import com.ibm.ejs.security.util.Constants;
import com.ibm.ejs.security.util.CredentialCache;
import com.ibm.ejs.security.util.PermissionCache;
import com.ibm.ejs.security.util.PermissionSet;
import com.ibm.ejs.security.util.RunAsDescriptor;
import com.ibm.ejs.security.util.TypedSet;
import com.ibm.ejs.sm.active.ActiveEnterpriseBean;
import com.ibm.ejs.sm.active.ActiveObject;
import com.ibm.ejs.sm.active.ActiveSecurityCollaborator;
import com.ibm.ejs.sm.active.ActiveSecurityConfigConfig;
import com.ibm.ejs.sm.beans.AppAuthenticationData;
import com.ibm.ejs.sm.beans.RepositoryObject;
import com.ibm.ejs.sm.beans.RepositoryObjectImpl;
import com.ibm.ejs.sm.beans.SecurityConfig;
import com.ibm.ejs.sm.beans.SecurityConfigHome;
import com.ibm.ejs.sm.beans.WebspherePermission;
import com.ibm.ejs.sm.server.ManagedServer;
import com.ibm.websphere.csi.CSIException;
import com.ibm.websphere.csi.EJBKey;
import com.ibm.websphere.csi.EJBMethodInfo;
import com.ibm.websphere.csi.SecurityCookie;

import java.security.Identity;
import java.security.Principal;
import java.util.Hashtable;

import javax.naming.Context;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.IntHolder;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.InvalidControl;
import org.omg.Security.Attribute;
import org.omg.Security.AttributeType;
import org.omg.Security.CredentialType;
import org.omg.Security.DuplicateAttributeType;
import org.omg.Security.ExtensibleFamily;
import org.omg.Security.InvalidAttributeType;
import org.omg.Security.InvalidCredentialType;
import org.omg.SecurityLevel2.Credentials;
import org.omg.SecurityLevel2.CredentialsOperations;
import org.omg.SecurityLevel2.InvalidCredential;
import org.omg.SecurityLevel2.PrincipalAuthenticator;

/**
 * SecurityCollaborator enforces security policy during invocation of method(s)
 * on a EnterpriseBean.
 * 
 */
public abstract  class SecurityCollaborator
        implements com.ibm.websphere.csi.SecurityCollaborator, ActiveSecurityCollaborator {

    /**
     * Maps a home name to its bean security metadata. installMetaData fills it;
     * performAuthorization and MethodDelegation read it by the home name from EJBMethodInfo.
     */
    protected Hashtable metadataMap = new Hashtable();
    // run-as mode 0 with no authentication data
    private static RunAsDescriptor defaultRunAsDesc = new RunAsDescriptor(0, null);

    // lazily resolved class reference
    static Class ltpaConfigHomeClass;

    private static TraceComponent tc = Tr.register(SecurityCollaborator.class);

	/**
	 * Returns true only when neither an invocation credential nor a first received credential
	 * exists and the Current's unauthenticated credential was installed as the invocation
	 * credential. It returns false when a credential is already present or when set_credentials
	 * throws, and that failure is only traced.
	 */
	protected boolean SetUnauthenticatedCredIfNeeded(Credentials invokedCred, Credentials[] receivedCreds) {
        boolean result = false;
		Tr.entry(tc,"SetUnauthenticatedCredIfNeeded");
		// test if invocation credential and received credentials are null
		if((invokedCred==null)
		   && ((receivedCreds==null) || (receivedCreds[0]==null))) {

			if (tc.isDebugEnabled())
				Tr.debug(tc, "Invoked and received Credential are null, setting it anonymous/unauthenticated.");

			Credentials unauthCred = current.get_unauthenticated_credential();
			try {
				current.set_credentials(CredentialType.SecInvocationCredentials, unauthCred);
				result = true;
			}
			catch (Exception e) {
				Tr.debug(tc, "current.set_credentials() thru exception when setting SecInvocationCreds to unauthenticated.");
			}
		}
		Tr.exit(tc, "SetUnauthenticatedCredIfNeeded :"+result );

		return result;
	}

	// bean types and method names
    protected static final String HOME = "Home";
    protected static final String BEAN = "Bean";
    protected static final String FIND = "find";
    protected static final String EJB_FIND = "ejbFind";
    protected static final String CREATE = "create";
    protected static final String EJB_CREATE = "ejbCreate";
    protected static final String REMOVE = "remove";
    protected static final String EJB_REMOVE = "ejbRemove";
    protected static final String GET_META_DATA = "getEJBMetaData";
    protected static final String EJB_GET_META_DATA = "ejbGetEJBMetaData";

    // local references to secserv ejbs and caches
    protected static BeanCache beanCache = null;
    protected static PermissionCache permissionCache = null;
    protected static CredentialCache credentialCache = null;

	protected static CurrentImpl current = null;
	protected static PrincipalAuthenticator principalAuthenticator = null;

    protected static SecurityServer securityServer = null;
    protected static ActiveSecurityConfigConfig securityConfig = null;

    /**
     * sasEnabled records whether ORB security is on. securityEnabled becomes true only through
     * enableSecurity, and only while sasEnabled is true.
     */
    protected static boolean sasEnabled = false;
    protected static boolean securityEnabled = false;

    // default cache timeout is 600 seconds or 10 minutes
    protected static int cacheTimeout = 600;

    protected static byte principalNameBytes[];
	protected static IntHolder expirationTime = new IntHolder();

	protected static final int PUBLIC = 0;
	protected static final int ACCESSID = 1;
	protected static final int GROUPID = 2;

	// attribute types for the public name, access id and group ids
	protected static AttributeType[] secAttrs = new AttributeType[3];
	static {
		ExtensibleFamily familyOMG = new ExtensibleFamily((short)0,(short)1);
		secAttrs[PUBLIC] = new AttributeType(familyOMG, 1);
		secAttrs[ACCESSID] = new AttributeType(familyOMG, 2);
		secAttrs[GROUPID] = new AttributeType(familyOMG, 4);
	}

	/**
	 * Single-entry request list used when only the caller's public name is needed. Because PUBLIC
	 * is 0, the returned attribute array is read at that same index.
	 */
	protected static AttributeType[] publicAttr = new AttributeType[1];
	static {
		publicAttr[0] = secAttrs[PUBLIC];
	}

	/**
	 * Checks the permissions granted to one id, which may be the special "*Everyone" or
	 * "*AllUsers" name or an access id. A null required list allows access. A cache failure is
	 * treated as no granted permissions and so denies access.
	 */
	protected boolean checkAuthorization(String privId, WebspherePermission[] requiredPermissions) {
		if (tc.isDebugEnabled())
			Tr.entry(tc, "check authorization");

		if (requiredPermissions == null) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "requiredPermissions==null, returning true");
			if (tc.isEntryEnabled())
				Tr.exit(tc, "checkAuthorization :true");
			return true;
		}

		WebspherePermission[] privIdPermissions = null;
		try {
			privIdPermissions = permissionCache.getGrantedPermissions(privId);
		}
		catch (Exception e) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "caught exception from permissionCache.getGrantedPermissions, treat as no granted perms");
		}

		boolean allowed = checkAuthorization(privIdPermissions, requiredPermissions);
		if (tc.isEntryEnabled())
			Tr.exit(tc, "checkAuthorization :" + allowed);
		return allowed;
	}

	/**
	 * Decides access in a fixed order. It allows the call when security is off, when nothing is
	 * required, when the caller is a system principal, or when "*Everyone" holds a required
	 * permission. For a non-null authenticated credential it next tries "*AllUsers" and then the
	 * caller's own access id and groups. A null or unauthenticated credential that reaches the end
	 * is denied.
	 */
	protected boolean checkAuthorization(Credentials receivedCred, WebspherePermission[] requiredPermissions) {
		Tr.entry(tc, "check authorization");

		if (!securityEnabled) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "security not Enabled");
			return true;
		}

		if (requiredPermissions == null) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "No required permissions; access allowed");
			return true;
		}

		if (isSystemPrincipal(receivedCred)) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "Invoking principal is System principal; Access allowed");
			return true;
		}

		if (checkAuthorization("*Everyone", requiredPermissions)) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "Everyone is granted; access allowed");
			return true;
		}

		// The cast assumes every received credential is the local CredentialsImpl type. The cast
		// is skipped when the credential is null.
		if (receivedCred != null && !((CredentialsImpl) receivedCred).isUnauthenticated()) {
			if (checkAuthorization("*AllUsers", requiredPermissions)) {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "Authenticated Users are granted; access allowed");
				return true;
			}

			Credentials actualCred = null;
			Attribute[] securityAttrs = null;
			try {
				// Basic-auth credentials must be mapped first, because the attributes are read
				// from the mapped credential. A mapping failure is audited and denies access.
				actualCred = getActualCredential(receivedCred);
			}
			catch (Exception e) {
				Tr.audit(tc, Constants.nls.getString("security.invalid.recd.creds", "Invalid.received.credential"), e);
				return false;
			}

			try {
				// Requests the public name, access id and group ids in secAttrs order.
				// getGrantedPermissions depends on that order when it indexes by ACCESSID and
				// GROUPID.
				securityAttrs = ((CredentialsOperations) actualCred).get_attributes(secAttrs);
			}
			catch (InvalidAttributeType e) {
				Tr.debug(tc, "Invalid credentials", e);
				return false;
			}
			catch (DuplicateAttributeType e) {
				Tr.debug(tc, "Invalid credentials", e);
				return false;
			}

			WebspherePermission[] grantedPermissions = getGrantedPermissions(securityAttrs);
			boolean result = checkAuthorization(grantedPermissions, requiredPermissions);
			Tr.exit(tc, "check authorization");
			return result;
		}

		if (tc.isDebugEnabled())
			Tr.debug(tc, "Received credential is null or unauthenticated; authorization denied");
		return false;
	}

	/**
	 * Access is allowed when any one required permission equals any granted permission; not every
	 * required permission has to match. For example, required {A, B} and granted {B} returns true.
	 * The loops do not stop early, and a comparison exception leaves the current result and is
	 * only traced. A null or empty granted list returns false.
	 */
	protected boolean checkAuthorization(WebspherePermission[] grantedPerms, WebspherePermission[] requiredPerms) {
		boolean allowed = false;
		if (tc.isDebugEnabled())
			Tr.entry(tc, "checkAuthorization");

		if (grantedPerms != null && grantedPerms.length != 0) {
			try {
				for (int i = 0, len = requiredPerms.length; i < len; i++) {
					WebspherePermission perm = requiredPerms[i];
					for (int j = 0, len2 = grantedPerms.length; j < len2; j++) {
						if (grantedPerms[j].equals(perm)) {
							allowed = true;
						}
					}
				}
				if (tc.isDebugEnabled())
					Tr.debug(tc, "grantedPerm == requiredPerm : " + allowed);
			}
			catch (Exception e) {
				Tr.debug(tc, "exception during compare of required vs. granted perms", e);
			}
		}
		else {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "grantedPerms == null : " + (grantedPerms == null)
				             + " grantedPerms.length == 0 : " + (grantedPerms != null && grantedPerms.length == 0));
			allowed = false;
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc, "checkAuthorization: " + allowed);
		return allowed;
	}

    /**
     * Turns a checked ClassNotFoundException into NoClassDefFoundError, so that callers such as
     * getLTPATimeout need no checked handling for the class lookup.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * Has no effect unless initialize has already set sasEnabled, so configuration cannot switch
     * checks on while ORB security is off.
     */
    public static void enableSecurity() {
        Tr.entry(tc, "enableSecurity");
        if (sasEnabled) {
            securityEnabled = true;
        }
        Tr.exit(tc, "enableSecurity");
    }

    public static Credentials getActualCredential(Credentials c) throws Exception {
        // Basic-auth credentials are replaced by their mapped credentials. If mapping throws, the
        // exception reaches the caller.
        if(c instanceof com.ibm.ISecurityLocalObjectBasicAuthImpl.CredentialsImpl ) {
            c = (Credentials) ((com.ibm.ISecurityLocalObjectBasicAuthImpl.CredentialsImpl) c).get_mapped_credentials(null, "",null);
        }
		return c;
	}

    // java.security.Identity
    public Identity getCallerIdentity() {

        Identity id = null;
        if (securityEnabled) {
			String name = SecurityContext.getCallerName();
			if(name != null)
            	id = (Identity)  (new Identity(name) {});
		}

        if (id != null)
            return id;

		    throw new RuntimeException("no identity");
    }

    // java.security.Principal
    public Principal getCallerPrincipal() {

        Identity id = null;
        if (securityEnabled) {
			String name = SecurityContext.getCallerName();
			if(name != null)
            	id = (Identity)  (new Identity(name) {});
		}

        if (id != null)
            return id;

		throw new RuntimeException("no principal");
    }

	/**
	 * The wrapped array is what postInvoke later reads back through the cookie's creds field.
	 */
	protected static final SecurityCookie getCookie(Credentials[] creds) {
		return (SecurityCookie)new SecurityCookieImpl(creds);
	}

	public static CurrentImpl getCurrent() {
		return current;
	}

	/**
	 * Merges permissions granted to the caller's access id and to each of its group ids into one
	 * set. Each lookup is tried on its own and a failing one is skipped, so, for example, an
	 * unknown group adds nothing while the access id's permissions are still kept. The attrs array
	 * must be in secAttrs order.
	 */
	protected WebspherePermission[] getGrantedPermissions(Attribute[] attrs) {

		PermissionSet permSet = new PermissionSet("wasPerms");
		WebspherePermission[] accessIdPerms = null;
		WebspherePermission[] groupPerms = null;

		String accessId = null;
		String[] groupIds = null;

		accessId = StringBytesConversion.getConvertedString(attrs[ACCESSID].value);

		try {
			accessIdPerms = permissionCache.getGrantedPermissions(accessId);
			((TypedSet)permSet).addElements(accessIdPerms);
		}
		catch(Exception e) {}

		groupIds = (String[])SecurityAttributeList.getAttributeStringArray(attrs[GROUPID].value);
	
		if(groupIds != null) {
			for(int i=0,len=groupIds.length; i<len; i++){
				try {
					groupPerms = permissionCache.getGrantedPermissions(groupIds[i]);
					((TypedSet)permSet).addElements(groupPerms);
				}
				catch(Exception e) {}
			}
		}

		return (WebspherePermission[])permSet.getElements();
	}

    /**
     * Reads the token expiration time from the LTPA configuration.
     */
	private static long getLTPATimeout(Context ctx) throws Exception {

		// get the LTPA Config
		// narrow the object retrieved from naming context
		// extract timeout
		
        Object o = ctx.lookup(ManagedServer.getInstance().qualifyRepositoryHomeName("LTPAConfigHome"));
		LTPAConfigHome ltpaHome = 
            (LTPAConfigHome)PortableRemoteObject.narrow(
                o, 
                ltpaConfigHomeClass != null
                    ?ltpaConfigHomeClass 
                    :(ltpaConfigHomeClass = classForName("com.ibm.ejs.security.ltpa.LTPAConfigHome")));
		LTPAConfig ltpaCfg = ltpaHome.find();
		LTPAConfigAttributes attrs = 
            (LTPAConfigAttributes)((RepositoryObject)ltpaCfg).getAttributes(new LTPAConfigAttributes());
		long timeout = attrs.getExpirationTime();
        
		return timeout;
	}

    /**
     * Fails with CSIException, carrying the cause, when the Current cannot supply its own
     * credentials. It also fails this way when current is still null because ORB security is off.
     */
    public static Credentials getOwnedCredentials() throws CSIException {

        try {
            return current.get_credentials(CredentialType.SecOwnCredentials);
        } catch (Exception e) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "No own credentials");

            throw new CSIException(Constants.nls.getString("security.authz.noowncreds", "No own credentials"), e);
        }
    }

	public static PermissionCache getPermissionCache() {
		return permissionCache;
	}

	public static ActiveSecurityConfigConfig getSecurityConfig() {
		return securityConfig;
	}

	public static SecurityServer getSecurityServer() {
		return securityServer;
	}

    /**
     * Must run before any authorization. A failure while reading ORB security is only logged, as
     * an error when SAS is enabled and as a debug trace otherwise, and setup continues. Failures
     * in the security server, configuration or cache steps that follow reach the caller.
     */
    public static void initialize(Context ctx) throws Exception {

		Tr.entry(tc, "initialize");

        try {
			ORB orb = EJSORB.getORBInstance();

	        // if SAS is enabled, get current and the principal name
            sasEnabled = SecurityContext.isSecurityEnabled();
			if(sasEnabled){
				current = SecurityContext.getCurrent(); 

				principalAuthenticator = current.principal_authenticator();
            	String princName = orb.getProperty("com.ibm.CORBA.principalName");
            	principalNameBytes = StringBytesConversion.getConvertedBytes(princName);
			}

        } catch (Exception e) {

			if(sasEnabled)
            	Tr.error(tc, Constants.nls.getString("security.sas.initerror", "Error initializing ORB security"), e);
			else 
				Tr.debug(tc,"initialize",e);

		}

		Object o = ctx.lookup(ManagedServer.getInstance().qualifyRepositoryHomeName("SecurityServerHome"));
		SecurityServerHome ssh = 
            (SecurityServerHome)PortableRemoteObject.narrow(
                o, SecurityServerHome.class);
		// Later steps and postInvoke treat a non-null securityServer as the sign that
		// initialization completed.
		securityServer = ssh.create();
				
        // bind to security config object
        SecurityConfigHome sch = (SecurityConfigHome) RepositoryObjectImpl.getHome("SecurityConfigHome");

        SecurityConfig securityCfg = sch.find();
        securityConfig = (ActiveSecurityConfigConfig) securityCfg.getActiveConfig();
        // The plugin timeout is in seconds and the caches take milliseconds; for example 600
        // becomes 600000.
        cacheTimeout = securityConfig.getPluginCacheTimeout();

        Cache.setDefaultTimeout(cacheTimeout*1000);
        
		
		String am = securityConfig.getAuthenticationMechanism(); 
        long ltpaTimeout = cacheTimeout; // default to cache timeout 
		
        // With the "LTPA" mechanism the credential cache timeout is cut by a quarter so that
        // cached credentials expire before the tokens do. Integer division applies: 7200 becomes
        // 7200 - 1800 = 5400 and 10 becomes 8. A zero or negative value, or a failed lookup, keeps
        // the fallback: the failed lookup keeps the plugin timeout, and the non-positive value is
        // used unchanged.
        if("LTPA".equals(am)){ 

            // for LTPA, set credential cache timeout at slightly less than ltpa's timeout

			try{ 
        		ltpaTimeout = getLTPATimeout(ctx);
				if(ltpaTimeout > 0)
                	ltpaTimeout -= (ltpaTimeout/4); // remove 25%
            }
			catch(Exception e){} // use default
 		}

        // initialize caches
		credentialCache = new CredentialCache(principalAuthenticator, 10, ltpaTimeout*1000);

        if (securityConfig.isSecurityEnabled())
            enableSecurity();

        Tr.exit(tc, "initialize");
    }

	/**
	* security meta data
	*/
	public void installMetaData(String homeName, ActiveEnterpriseBean securityMetaData){

		Tr.event(tc, "installing meta data", new Object[] {homeName, securityMetaData});
		metadataMap.put(homeName,securityMetaData);
	}

    public boolean isCallerInRole(String roleName) {
        throw new RuntimeException("not implemented");
    }

    public boolean isCallerInRole(Identity roleId) {
        throw new RuntimeException("not implemented");
    }

	/**
	 * Returns false in this class, so the system-principal shortcut in checkAuthorization only
	 * applies where a subclass overrides this method.
	 */
	protected boolean isSystemPrincipal(Credentials c) {
		return false;
	}

	/**
	 * Returns false here, so every bean method is treated as protected unless a subclass overrides
	 * this method.
	 */
	protected boolean isUnprotected(String hn) {
		return false;
	}

    /**
     * Checks that the invocation credential, or else the received credential,
     * holds a permission required by the invoked home or bean method.
     */
	protected Credentials[] performAuthorization(EJBKey ejbKey,
                                                 EJBMethodInfo methodInfo,
                                                 Credentials ownCred, Credentials[] receivedCreds) throws CSIException {

		Tr.entry(tc, "performAuthorization");
		
		Credentials receivedCred = null;
		Credentials invokedCred = null;
		
		// if ownsCred is null, call getOwnCredentials().
		if( ownCred == null ){
			ownCred = getOwnedCredentials();
		}

        Exception ex = null;
		
		String methodName = methodInfo.getMethodName();
		String homeName = methodInfo.getHomeName();
		// Metadata for this home name must already be installed through installMetaData, because
		// the bean name is read from it below.
		ActiveEnterpriseBean aeb = (ActiveEnterpriseBean)metadataMap.get(homeName);
		boolean isHome = methodInfo.isHome();

		if (tc.isDebugEnabled()) {
			Tr.debug(tc, "methodInfo.getMethodName() : " + methodName);
			Tr.debug(tc, "methodInfo.getHomeName() : " + homeName);
			Tr.debug(tc, "methodInfo.isHome(): " + isHome);
		}

		WebspherePermission[] requiredPerms = null;

		try {

			// get bean level permissions
			String bm = new StringBuffer(50).append( ((ActiveObject) aeb).getName().lastElement().getName() ).append(".").append(methodName).toString();
			if( !isUnprotected(bm) ) {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "Resource IS protected.");
				}
				String resolvedMethodName;
				if( isHome ) {

					// Home and bean calls use different aliases, so create on a home is looked up
					// as ejbCreate but create on a bean is not.
					resolvedMethodName = resolveHomeMethod(methodName);
				}
				else {

					resolvedMethodName = resolveBeanMethod(methodName);
				}

				if (tc.isDebugEnabled())
					Tr.debug(tc, "resolvedMethodName = " + resolvedMethodName);

				// May return null, which checkAuthorization treats as no requirement.
				requiredPerms = (WebspherePermission[]) beanCache.getRequiredPermissions(aeb, resolvedMethodName);
			}
			else {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "Resource IS Unprotected.");
				}
			}
			invokedCred = current.get_credentials(CredentialType.SecInvocationCredentials, false, false, null);
			if (tc.isDebugEnabled()) {
				Tr.debug(tc, "invokedCred is null: " + (invokedCred == null));
				Tr.debug(tc, "receivedCreds is null: " + (receivedCreds == null));
			}
			// Only the first received credential takes part in the check.
			if (receivedCreds != null) receivedCred = receivedCreds[0];

		}
		catch (InvalidCredentialType ict){ 
            ex = ict;
            Tr.debug(tc, "Invalid.credential.type");
        }
        catch (CacheException e) {
            ex = e;
            Tr.debug(tc,"Exception while accessing the cache");
        }

        if (ex != null) {
            Tr.debug(tc, "performAuthorization", ex);
			String beanType = isHome ? HOME : BEAN;
            throw new CSIException(Constants.nls.getFormattedMessage("security.authz.failed.invalidcreds", 
                                                             new Object[]{ beanType,homeName,methodName },
                                                             "Authorization.failed.while.invoking.({0}){1}.{2} - invalid.credentials"), ex);
        }
		
		// The credential being checked is the current invocation credential when one is set;
		// otherwise it is the first received credential.
		Credentials curReceived = invokedCred == null ? receivedCred : invokedCred;
		
		boolean hasAccess = checkAuthorization(curReceived, requiredPerms);

		if (!hasAccess) {
			// The name logged for the denial starts as "???". It becomes "unauthenticated-user"
			// for an unauthenticated credential, and then the credential's public name replaces it
			// whenever that attribute can be read.
			String sname = "???";
			String beanType = isHome ? HOME : BEAN;
			
			boolean unauthenticated = curReceived != null && ((CredentialsImpl) curReceived).isUnauthenticated();
			if(unauthenticated){ 
				sname = "unauthenticated-user"; 
			}
			try {
				if(curReceived != null) {
					Attribute[] publicAttrs =	((CredentialsOperations)curReceived).get_attributes(publicAttr);
					sname = StringBytesConversion.getConvertedString(publicAttrs[PUBLIC].value);
				}
			}
			catch (InvalidAttributeType e) {
				Tr.error(tc, Constants.nls.getFormattedMessage("security.authz.failed.invalidcreds",
                                                       new Object[]{ beanType,homeName,methodName },
                                                       "Authorization.failed.while.invoking.({0}){1}.{2} - invalid.credentials"), e);
			}
			catch (DuplicateAttributeType e) {
				Tr.error(tc, Constants.nls.getFormattedMessage("security.authz.failed.invalidcreds",
                                                       new Object[]{ beanType,homeName,methodName },
                                                       "Authorization.failed.while.invoking.({0}){1}.{2} - invalid.credentials"), e);
			}

			Tr.audit(tc, Constants.nls.getFormattedMessage("security.authz.failed.foruser",
			                                       new Object[]{ sname, beanType, homeName, methodName },
			                                       "Authorization.failed.for.{0}.while.invoking.({1}){2}.{3}")); 
            
			throw new CSIException(
                Constants.nls.getFormattedMessage("security.authz.failed.foruser", 
                                          new Object[]{ sname, beanType, homeName, methodName },
                                          "Authorization.failed.for.{0}.while.invoking.({1}){2}.{3}"));
		} 
		
		Credentials[] retCreds	= null;
		if( receivedCred != null || invokedCred != null) {

			// Slot 0 holds the received credential and slot 1 the invocation credential;
			// postInvoke restores each slot that is non-null.
			retCreds = new Credentials[2];
			retCreds[0] = receivedCred; //received cred to be set
			retCreds[1] = invokedCred; // invoked cred to be set
		}
		Tr.exit(tc, "performAuthorization");
		return retCreds;
	}

	/**
	 * Pairs with pushInvocationCredential: pass it the value that push returned to put the earlier
	 * invocation credential back.
	 */
	public static void popInvocationCredential(Credentials pushedCreds)
        throws InvalidCredentialType, InvalidCredential {

		current.set_credentials(CredentialType.SecInvocationCredentials, pushedCreds);
 	}

    /**
     * Returns at once when initialize has not created the security server. It writes slot 0 into
     * the first entry of the Current's received array, and it ignores any failure while restoring
     * the invocation credential from slot 1.
     */
    public void postInvoke(EJBKey ejbKey, EJBMethodInfo methodInfo, SecurityCookie securityCookie) throws CSIException {
		if(securityServer == null)
			return;

		if(securityCookie != null) {
			Credentials[] retCreds = ((SecurityCookieImpl)securityCookie).creds;
			if( retCreds != null ){
				if( retCreds[0] != null ){

					Credentials[] receivedCreds = current.received_credentials();
					receivedCreds[0] = retCreds[0];
					current.set_received_credentials(receivedCreds);
				}
				if( retCreds[1] != null ) {
                    try {
                        current.set_credentials(CredentialType.SecInvocationCredentials, retCreds[1]);
                    } 
                    catch (Exception e) {
                    }
                }
            }
		}
	}

    public abstract SecurityCookie preInvoke(EJBKey ejbKey, EJBMethodInfo methodInfo) throws CSIException;

 	/**
 	 * Swaps in a new invocation credential and returns the one it replaced, so that
 	 * popInvocationCredential can restore it.
 	 */
 	public static Credentials pushInvocationCredential(Credentials cred)
        throws InvalidCredentialType, InvalidCredential {

	  Credentials pushedCreds = current.get_credentials(CredentialType.SecInvocationCredentials);
	  current.set_credentials(CredentialType.SecInvocationCredentials, cred);

	  return pushedCreds;

 	}

	/**
	 * Maps only remove to ejbRemove; any other name is used unchanged as the lookup key.
	 */
	protected String resolveBeanMethod( String m ) {

		String resolvedName = m;
		if( m.equals(REMOVE) ) {

			resolvedName = EJB_REMOVE;
		}
		return resolvedName;
	}

	/**
	 * Maps create, remove and getEJBMetaData to their ejb-prefixed names; any other name, such as
	 * findByPrimaryKey, is passed through unchanged.
	 */
	protected String resolveHomeMethod( String m ) {

		String resolvedName = m;
		if( m.equals(CREATE) ) {

			resolvedName = EJB_CREATE;
		}
		else if( m.equals(REMOVE) ) {

			resolvedName = EJB_REMOVE;
		}
		else if( m.equals(GET_META_DATA) ) {

			resolvedName = EJB_GET_META_DATA;
		}
		return resolvedName;
	}

    /**
     * Skips the resume for a null control, which is what suspendTransaction returns when no
     * transaction was active. An invalid control is only traced.
     */
    public static void resumeTransaction(Control c) {
        try {
            if(c != null) {
                Current.resume(c);
            }
            if( tc.isDebugEnabled() )
                Tr.debug(tc,"resumed the suspended transaction");
        } 
        catch (InvalidControl control) {
            Tr.debug(tc,"Invalid transaction control attempted to be resumed");
        }
    }

	/**
	 * Sets the invocation credential first and fails with CSIException without touching the
	 * received credentials. A null array or one whose length is not 1 is replaced by a new
	 * one-slot array, so a caller's two-slot array is left unchanged.
	 */
	protected void setCredentials(Credentials[] receivedCreds, Credentials received, Credentials invoked) throws CSIException {
        Exception ex = null;
        try {
            current.set_credentials(CredentialType.SecInvocationCredentials, invoked);
        }
        catch(InvalidCredentialType ict) {
            ex = ict;
        }
        catch(InvalidCredential ic) {
            ex = ic;
        }
        if(ex != null)
            throw new CSIException(Constants.nls.getString("security.invalid.creds","Invalid credentials"));
		if(receivedCreds == null || receivedCreds.length != 1)
			receivedCreds = new Credentials[1];

		receivedCreds[0] = received;
		current.set_received_credentials(receivedCreds);
	}

	/**
	 * Returns the active control, or null when there is none; pass the result to resumeTransaction
	 * to restore it.
	 */
	public static Control suspendTransaction() {
        Control c = Current.get_control();
		if(c != null) {
			
			Current.suspend();
        }
		if( tc.isDebugEnabled() )
			Tr.debug(tc, "suspended current transaction");

        return c;
	}

	/**
	 * Strategy for choosing the credential a call proceeds under, given the server's own
	 * credential and the received one.
	 */
	interface Delegation {

		Credentials delegate(EJBKey ejbKey, EJBMethodInfo methodInfo, Credentials ownCred , Credentials receivedCredential) throws CSIException;
	}
	/**
	 * Always delegates the server's own credential, and fetches it when the argument is null.
	 */
	class NoDelegation implements Delegation {

		public Credentials delegate(EJBKey ejbKey, EJBMethodInfo methodInfo, Credentials ownCred , Credentials receivedCredential) throws CSIException {
        
			if( ownCred == null ) {
				ownCred = getOwnedCredentials();
			}
			return ownCred;
		}
	}

	/**
	 * Passes the received credential through unchanged, even when it is null.
	 */
	class SimpleDelegation implements Delegation {

		public Credentials delegate(EJBKey ejbKey, EJBMethodInfo methodInfo, Credentials ownCred , Credentials receivedCredential) throws CSIException {
        
            return receivedCredential;
		}
	}

	/**
	 * Chooses the credential from the method's run-as mode: mode 0 uses the received credential,
	 * mode 1 uses the configured application identity and mode 2 uses the server's own credential.
	 * Any other mode yields null.
	 */
	class MethodDelegation implements Delegation {

		public Credentials delegate(EJBKey ejbKey, EJBMethodInfo methodInfo, Credentials ownCred , Credentials receivedCredential) throws CSIException {

			String methodName = methodInfo.getMethodName();
			String homeName = methodInfo.getHomeName();
			ActiveEnterpriseBean aeb = (ActiveEnterpriseBean)metadataMap.get(homeName);
			RunAsDescriptor runAsDesc = determineRunAsDescriptor(aeb, methodName);
			int runAsMode = runAsDesc.getRunAsMode();
			Credentials invokedCred = null;
		  	switch (runAsMode) {

				case 0 : { // run as the received credential
					invokedCred = receivedCredential;
					break;
				}
				case 1 : { // run as the configured application identity

					AppAuthenticationData authData = runAsDesc.getAuthData();
					   try {
						// When no authentication data is configured, or when getting the
						// credential fails, which is audited with the user id, the invocation
						// credential stays null.
						if( authData == null ) {
							invokedCred = null;
							if (tc.isDebugEnabled()) {
								Tr.debug(tc, "Application Identity Not Configured");
								Tr.debug(tc, "Invocation (SPECIFIED) identity is set to NULL");
							}
						}
						else {
							invokedCred = credentialCache.getCredential(authData.getUserID(), authData.getPassword());
						}
					   }
					   catch (CacheException e) {
						  if (tc.isDebugEnabled())	Tr.debug(tc, "runAsDelegation", e);
						  Tr.audit(tc, Constants.nls.getFormattedMessage("security.authn.failed.foruser", 
																 new Object[]{ authData.getUserID() },
																 "Authentication.failed.for.{0}"));
					   }
					break;
				}
                case 2 : // run as the server's own credential
                    {
                        invokedCred = ownCred;
		    			break;
                    }
				default : {}
			}
			return invokedCred;
		}

		/**
		 * Reads the run-as setting for the bean method from the bean cache. If the cache fails it
		 * falls back to the shared default, which is mode 0 with no authentication data, so the
		 * received credential is used.
		 */
		private RunAsDescriptor determineRunAsDescriptor(ActiveEnterpriseBean aeb, String methodName) {

			RunAsDescriptor desc;
			try {
				desc = (RunAsDescriptor)beanCache.getRunAs(aeb, methodName);	
			}
			catch(CacheException e) {
				if(tc.isDebugEnabled()) {  Tr.debug(tc, "determineRunAsDescriptor", e); }
				desc = defaultRunAsDesc;	// falls back to run-as mode 0
			}
			if (tc.isEntryEnabled())
				Tr.exit(tc, "determineRunAsDescriptor");

			return desc;

		}
	}
}
