/*
 * Implements a user registry backed by an LDAP directory through JNDI. It checks passwords by
 * binding as the user, maps X.509 client certificates to directory entries, and looks up users,
 * groups, group membership and display names. initialize must run first, because it builds the
 * shared LdapConfig, IdMap and CertificateMapper that the lookup methods read. All lookups funnel
 * into the four-argument search, which queries the root DSE supplied by LdapConfig and retries
 * connection failures. Results come back as EntryEnumeration name lists or as Attributes, and
 * createCredential turns a security name into a credential carrying its groups and display name.
 */
package com.ibm.ejs.security.registry.ldap;

import com.ibm.WebSphereSecurity.AuthenticationFailedException;
import com.ibm.WebSphereSecurity.AuthenticationNotSupportedException;
import com.ibm.WebSphereSecurity.BasicAuthData;
import com.ibm.WebSphereSecurity.Credential;
import com.ibm.WebSphereSecurity.ValidationNotSupportedException;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.security.auth.CredentialMapFailedException;
import com.ibm.ejs.security.auth.CredentialMapNotSupportedException;
import com.ibm.ejs.security.registry.NoSuchEntryException;
import com.ibm.ejs.security.registry.RegistryErrorException;
import com.ibm.ejs.security.registry.RegistryException;
import com.ibm.ejs.security.registry.UnsupportedEntryTypeException;
import com.ibm.ejs.security.registry.WSRegistryImpl;
import com.ibm.ejs.security.util.Constants;
import com.ibm.ejs.security.util.TypedStringCollection;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.ConfigurationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Security names handled here are DNs: the validity checks and attribute reads use the name itself
 * as the search base entry.
 */
public class LdapRegistryImpl extends WSRegistryImpl {

	private static TraceComponent tc = Tr.register(LdapRegistryImpl.class);

	/**
	 * Number of attempts the four-argument search makes to start a query before it rethrows the
	 * last failure.
	 */
	private static final int RETRIES = 3;
	/**
	 * Keys of the user and group filter templates held in LdapConfig; initialize rejects a
	 * configuration lacking either one.
	 */
	private static final String USER_FILTER = "user.filter";
	private static final String GROUP_FILTER = "group.filter";
	/**
	 * Property keys read by initialize to configure the certificate mapper used by mapCredential.
	 */
	private static final String CERTIFICATE_MAP_MODE = "certificate.map.mode";
	private static final String CERTIFICATE_MAP_FILTER = "certificate.map.filter";
	/**
	 * An empty returning-attributes list makes JNDI return entries with no attributes, so
	 * name-only searches carry no attribute data.
	 */
	private static final String[] noAttrs = new String[] {};
	/**
	 * Matches every entry, so with object scope it only tests that the base entry exists.
	 */
	private static final String OBJECT_FILTER = "(objectclass=*)";

	/**
	 * Connection and search settings shared by all searches; authenticate(dn, pwd) copies it
	 * rather than changing it.
	 */
	private LdapConfig ldapConfig;
	/**
	 * Supplies the group-membership mappings and the user and group display names taken from entry
	 * attributes.
	 */
	private IdMap idMap;
	private CertificateMapper certMap;

	/*************************************************************************/
	// API Methods
	/*************************************************************************/

	public com.ibm.WebSphereSecurity.Credential authenticate(BasicAuthData authData)
			throws com.ibm.WebSphereSecurity.AuthenticationFailedException,
			com.ibm.WebSphereSecurity.AuthenticationNotSupportedException,
			RegistryErrorException {

		// Password login: a name containing '=' is first treated as a DN and bound directly.
		// Otherwise, or if that attempt throws a RegistryException, the name is run through the
		// user filter and must match exactly one entry, whose DN is then bound. Every failure,
		// directory errors included, leaves through the catch below as
		// AuthenticationFailedException.
		Tr.entry(tc, "authenticate");
		checkStopped();
		String authName = null;
		com.ibm.WebSphereSecurity.Credential retCred = null;

		try{
			String dn = authData.userId;

			String pwd = authData.password;

			Tr.debug(tc, "Authenticating", dn);

			// An empty user id or password fails at once, so it never reaches the bind, where LDAP
			// may treat an empty password as an unauthenticated bind.
			if (dn.length() == 0 || pwd.length() == 0)
			{
				AuthenticationFailedException ex = new AuthenticationFailedException();
				Tr.exit(tc, "authenticate", ex);
				throw ex;
			}

			// A '=' suggests a DN; getNormalizedDN swaps in the directory's own spelling of it, so
			// the bind matches the stored entry regardless of case or spacing.
			if (dn.indexOf('=') >= 0)
			{
				// Search to get the exact DN, case insensitive
				try {
					dn = getNormalizedDN (dn);
					authName = authenticate(dn, pwd);
				}
				catch (RegistryException re)
				{
					// let's continue. may succeed in the next search
				}
			}

			if (authName == null)
			{
				// If the user passed in a DN, it was invalid due to the search
				// above.  But the user may have specified a different format
				// of the DN, so search for the user string as well.
				Tr.debug(tc, "Searching for users");
				Enumeration users = getUsers(dn);
				if (!users.hasMoreElements())
				{
					AuthenticationFailedException ex = new AuthenticationFailedException();
					Tr.exit(tc, "authenticate", ex);
					throw ex;
				}
				// Exactly one match is required: no match and a second match both fail, so an
				// ambiguous login name never picks an account.
				dn = (String)users.nextElement();
				Tr.debug(tc, "Found user", dn);
				if (users.hasMoreElements())
				{
					AuthenticationFailedException ex = new AuthenticationFailedException();
					Tr.exit(tc, "authenticate", ex);
					throw ex;
				}
				authName = authenticate(dn, pwd);
			}
			Tr.debug(tc, "Authenticated with", dn);
			// Problems looking up groups or the display name do not fail the login, because
			// createCredential falls back for both.
			retCred = createCredential(authName);

		} catch ( Exception exc ) {
			Tr.exit(tc, "authenticate", exc);
			throw new AuthenticationFailedException();
		}
		Tr.exit(tc, "authenticate");

		return retCred;
	}

	/**
	 * Authenticates based on given DN.
	 */
	protected String authenticate(String dn, String pwd)
			throws AuthenticationFailedException,
			AuthenticationNotSupportedException, RegistryErrorException
			{
		// Bind check: a private copy of the configuration gets the user's DN and password, so the
		// shared ldapConfig used for searches keeps its own identity. Creating the
		// InitialDirContext performs the bind, and the context is closed at once because only
		// success matters. An unsupported mechanism, bad credentials and any other NamingException
		// each map to a separate registry exception.
		checkStopped();
		LdapConfig tmpConfig = new LdapConfig(ldapConfig);
		DirContext ctx;

		tmpConfig.setAuthenticationPrincipal(dn);
		tmpConfig.setAuthenticationCredentials(pwd);
		try {
			ctx = new InitialDirContext(tmpConfig);
			ctx.close();
			return dn;
		} catch (javax.naming.AuthenticationNotSupportedException e) {
			throw new AuthenticationNotSupportedException();
		} catch (AuthenticationException e) {
			throw new AuthenticationFailedException();
		} catch (NamingException ne) {
			throw new RegistryErrorException(ne.getMessage());
		}
	}

	protected Credential createCredential(String name) throws RegistryErrorException, NoSuchEntryException
	{
		// Group lookup failures give an empty group list, and a missing or empty display name
		// falls back to the security name itself.
		String[] groups = null;

		try {
			groups = getGroupsForUser(name);
		} catch (Exception ex) {
			Tr.debug(tc, "No valid groups for user", ex);
		}
		if (groups == null)
			groups = new String[0];
		String displayName = null;

		try {
			displayName = getUserDisplayName(name);
		} catch (Exception e) {}

		if (displayName == null || displayName.length() == 0)
			displayName = name;

		Credential retCred = new Credential(WSRegistryImpl.nullByteArray, -1,
				displayName, name, groups, WSRegistryImpl.nullString,
				WSRegistryImpl.nullStringArray);

		appendRealm(retCred);
		return retCred;
	}

	protected void disconnect()
	{
		// Drops the directory connection held by ldapConfig; the retry loop in search calls this
		// before each new attempt.
		Tr.entry(tc, "disconnect");
		ldapConfig.disconnect();
		Tr.exit(tc, "disconnect");
	}

	protected void doStop(Properties properties)
	{
		// Stopping only closes the directory connection.
		Tr.entry(tc, "doStop");
		disconnect();
		Tr.exit(tc, "doStop");
	}

	public TypedStringCollection[] getAssociatedPrivilegeAttributeIds(
																		  String type, String privilegeAttributeId) throws
																		  RegistryErrorException, UnsupportedEntryTypeException, NoSuchEntryException
	{
		Tr.entry(tc, "getAssociatedPrivilegeAttributeIds");
		TypedStringCollection[] assocEntries = getAssociatedEntries(type, privilegeAttributeId);
		Tr.exit(tc, "getAssociatedPrivilegeAttributeIds");
		return assocEntries;
	}

	protected Attributes getAttributes(String dn, String[] retAttrs) throws NamingException
	{
		// Reads one entry's attributes: an object-scope search with the match-all filter returns
		// the entry at dn itself, limited to retAttrs. null comes back only when the search yields
		// nothing, and the enumeration is closed on every path.
		NamingEnumeration ne = search(dn, SearchControls.OBJECT_SCOPE, OBJECT_FILTER, retAttrs);
		// NameNotFoundException when no entry exists at dn.
		try {
			if (ne.hasMoreElements())
				return ((SearchResult)ne.nextElement()).getAttributes();
			return null;
		} finally {
			ne.close();
		}
	}

	protected String getEntry(String dn) throws NamingException
	{
		// No need to do a secondary search for the attributes
		// We are not applying a filter to the object being searched
		// So if it exists, it's a match.  We are searching for the
		// object itself.  So we will get back the DN if it exists.
		Enumeration nEnum = search(dn, SearchControls.OBJECT_SCOPE, OBJECT_FILTER);
		// The EntryEnumeration yields entry names as strings. The first one is the name of the
		// entry at dn, or null when none is returned.
		String retval = null;
		if (nEnum.hasMoreElements())
			retval = (String)nEnum.nextElement();
		return retval;
	}

	public String getGroupDisplayName(String securityName)
			throws RegistryErrorException, NoSuchEntryException {
		// Returns the display name that IdMap builds from the group's attributes; a missing entry
		// or any directory error yields an empty string instead of an exception.
		Tr.entry(tc, "getGroupDisplayName");

		String retVal = null;
		try {
			Attributes attrs = getAttributes(securityName, idMap.getAttributes());
			retVal = idMap.getGroupName(attrs);
			if ( tc.isDebugEnabled() )
			{
				Tr.debug(tc, "Security name =", securityName);
				Tr.debug(tc, "Attributes =", attrs);
				Tr.debug(tc, "Name =", retVal);
			}
		} catch (NamingException e) {}
		if (retVal == null)
			retVal = "";
		Tr.exit(tc, "getGroupDisplayName");
		return retVal;
	}

	public String getGroupPrivilegeAttributeId(String securityName)
			throws RegistryErrorException, NoSuchEntryException {

		Tr.entry(tc, "getGroupPrivilegeAttributeId");

		// Unknown groups raise NoSuchEntryException; known ones get the realm added by appendRealm
		// under the group kind.
		if (!isValidGroup(securityName)) {
			Tr.exit(tc, "getGroupPrivilegeAttributeId");
			throw new NoSuchEntryException(securityName);
		}

		Tr.exit(tc, "getGroupPrivilegeAttributeId");
		return appendRealm("group", securityName);
	}

	public String getGroupSecurityName(String privilegeAttributeId)
			throws RegistryErrorException, NoSuchEntryException
	{
		Tr.entry(tc, "getGroupSecurityName");

		isValidGroup(privilegeAttributeId);

		Tr.exit(tc, "getGroupSecurityName");
		return privilegeAttributeId;
	}

	public Enumeration getGroups() throws RegistryErrorException {
		Tr.entry(tc, "getGroups");
		// Passes '*', the LDAP filter wildcard, to the group filter template.
		Enumeration e = getGroups("*");
		Tr.exit(tc, "getGroups");
		return e;
	}

	public Enumeration getGroups(String pattern) throws RegistryErrorException
	{
		Tr.entry(tc, "getGroups");

		EntryEnumeration groups = null;
		try {
			// The caller's pattern is inserted into the configured group filter template by
			// prepare, and the search covers the whole subtree under the configured base DN.
			String filter = ldapConfig.getFilter(GROUP_FILTER).prepare(pattern);
			Tr.debug(tc, "filter =", filter);
			groups = search(SearchControls.SUBTREE_SCOPE, filter);
			return groups;
		} catch (NamingException ne) {
			Tr.exit(tc, "getGroups", ne);
			throw new RegistryErrorException(ne.getMessage());
		} finally {
			Tr.exit(tc, "getGroups");
		}
	}

	public String[] getGroupsForUser(String securityName)
			throws RegistryErrorException, NoSuchEntryException {

		// Finds the groups that list the user as a member: IdMap supplies (object class, member
		// attribute) pairs, and a single subtree search ORs one clause per pair.
		Tr.entry(tc, "getGroupsForUser");

		// Construct an indirect group filter

		// Get the attributes for the object
		IdMap.IdEntry[] memberEntries = idMap.getGroupMembers();
		if (memberEntries.length == 0)
			return new String[0];

		// look to see if the objectclass is objectcategory.  If so,
		// then set that filter so.
		String objecttype = "objectclass";
		// If any pair names objectCategory, the remaining pairs are matched on objectCategory
		// instead of objectclass, and the objectCategory pair itself adds no clause.
		for (int i=0; i<memberEntries.length; i++) {
			if (memberEntries[i].getObjectClassName().equalsIgnoreCase("objectCategory")) {
				objecttype = "objectCategory";
				break;
			}
		}

		// concatenate all the filters that are needed to resolve the group
		// membership
		String escapedName = escapeFilterValue(securityName);
		// Example: pairs (groupOfNames, member) and (groupOfUniqueNames, uniqueMember) with the
		// name cn=a*b,o=x give
		// (|(&(objectclass=groupOfNames)(member=cn=a\2ab,o=x))(&(objectclass=groupOfUniqueNames)(uniqueMember=cn=a\2ab,o=x))).
		StringBuffer sb = new StringBuffer("(|");
		for (int i=0; i<memberEntries.length; i++) {
			if (!memberEntries[i].getObjectClassName().equalsIgnoreCase("objectCategory")) {
				sb.append("(&(").append(objecttype).append("=").append(memberEntries[i].getObjectClassName()).append(")");
				sb.append("(").append(memberEntries[i].getAttributeName()).append("=").append(escapedName).append("))");
			}
		}
		sb.append(")");

		String filter = sb.toString();
		Tr.debug(tc, "filter =", filter);
		try {
			Vector v = new Vector(5);
			EntryEnumeration eGroups = search(SearchControls.SUBTREE_SCOPE, filter);
			while (eGroups.hasMoreElements())
			{
				v.addElement(eGroups.nextElement());
			}
			// The result holds the group names as returned by EntryEnumeration, in search order.
			String[] groups = new String[v.size()];
			v.copyInto(groups);
			Tr.exit(tc, "getGroupsForUser");
			return groups;
		} catch (NamingException ne) {
			Tr.exit(tc, "getGroupsForUser", ne);
			throw new RegistryErrorException(ne.getMessage());
		}
	}

	/**
	 * Escapes the characters that have a special meaning in an LDAP search filter value.
	 */
	static String escapeFilterValue(String value)
	{
		if (value == null)
			return null;
		// Each of the five special characters becomes a backslash and two hex digits, so a*(b)
		// becomes a\2a\28b\29 and matches literally. All other characters are copied unchanged.
		StringBuffer sb = new StringBuffer(value.length());
		for (int i=0; i<value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Looks up the directory entry matching the given DN, ignoring differences
	 * in case and spacing. Falls back to the given DN if the search fails.
	 */
	protected String getNormalizedDN(String dn) throws NamingException
	{
		String retval = null;
		Enumeration nEnum = null;
		// The first RDN ends at the first comma, or at the first semicolon when there is no comma.
		int index = dn.indexOf(',');
		if (index == -1)
			index = dn.indexOf(';');
		// Single-RDN name: it is looked up as a base entry. A hit returns the name the directory
		// reports, no hit returns null, and a directory error returns dn unchanged.
		if (index == -1)
		{
			// should have the top level, search based solely on the dn under this
			try {
				nEnum = search(dn, SearchControls.OBJECT_SCOPE, OBJECT_FILTER);
				if (nEnum.hasMoreElements()) {
					retval = (String)nEnum.nextElement();
				}
			}
			catch (NamingException ne) {
				// Fall back to the given DN.
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "Failed searching the DN, " + dn + ", not using baseDN during normalization");
				}
				retval = dn;
			}
		}
		else
		{
			// we have at least a partial DN, search based on the object name
			try {
				// Example: 'CN = Jo, OU=x' yields 'CN = Jo' and the filter (CN=Jo), with both
				// sides trimmed and escaped. A part with no '=', or one that starts with '=', goes
				// to the fallback.
				String attrib = dn.substring(0, index);
				int eq = attrib.indexOf('=');
				if (eq <= 0)
					throw new NamingException(attrib);
				String attribFilter = "(" + escapeFilterValue(attrib.substring(0, eq).trim()) + "="
						+ escapeFilterValue(attrib.substring(eq + 1).trim()) + ")";
				// Candidates come from the whole subtree under the base DN. The first one whose
				// normalized form equals the normalized input, ignoring case, wins; if none
				// matches, the result is null rather than dn.
				nEnum = search(ldapConfig.getBaseDn(), SearchControls.SUBTREE_SCOPE, attribFilter);
				String nDn = normalizeDN(dn);
				while (retval == null && nEnum.hasMoreElements()) {
					String res = (String)nEnum.nextElement();
					String nres = normalizeDN(res);
					if (nres.equalsIgnoreCase(nDn)) {
						retval = res;
					}
				}
			}
			catch (NamingException ne) {
				// Fall back to the given DN.
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "Failed searching the DN, " + dn + ", using the baseDN during normalization");
				}
				retval = dn;
			}
		}
		return retval;
	}

	/**
	 * Returns the root dse.
	 */
	protected DirContext getRootDSE() throws NamingException
	{
		// A stopped registry throws ConfigurationException, which is a NamingException, so callers
		// see it like any other directory failure.
		Tr.entry(tc, "getRootDSE");

		if (isStopped())
		{
			Tr.exit(tc, "getRootDSE", "stopped");
			throw new ConfigurationException();
		}
		DirContext dse = ldapConfig.getRootDSE();
		Tr.exit(tc, "getRootDSE");
		return dse;
	}

	public String getUserDisplayName(String securityName)
			throws RegistryErrorException, NoSuchEntryException {

		// Same as getGroupDisplayName, but uses IdMap's user-name mapping.
		Tr.entry(tc, "getUserDisplayName");
		String retVal = null;

		try {
			Attributes attrs = getAttributes(securityName, idMap.getAttributes());
			retVal = idMap.getUserName(attrs);

			if ( tc.isDebugEnabled() )
			{
				Tr.debug(tc, "securityName =", securityName);
				Tr.debug(tc, "attributes =", attrs);
				Tr.debug(tc, "userName =", retVal);
			}
		} catch (NamingException e) {}

		if (retVal == null)
			retVal = "";

		Tr.exit(tc, "getUserDisplayName");
		return retVal;
	}

	public String getUserPrivilegeAttributeId(String securityName)
			throws RegistryErrorException, NoSuchEntryException {

		Tr.entry(tc, "getUserPrivilegeAttributeId");

		// Unknown users raise NoSuchEntryException; known ones get the realm added under the user
		// kind.
		if (!isValidUser(securityName)) {
			Tr.exit(tc, "getUserPrivilegeAttributeId");
			throw new NoSuchEntryException(securityName);
		}

		Tr.exit(tc, "getUserPrivilegeAttributeId");
		return appendRealm("user", securityName);
	}

	public String getUserSecurityName(String privilegeAttributeId)
			throws RegistryErrorException, NoSuchEntryException
	{
		Tr.entry(tc, "getUserSecurityName");

		isValidUser(privilegeAttributeId);

		Tr.exit(tc, "getUserSecurityName");
		return privilegeAttributeId;
	}

	public Enumeration getUsers()
	throws RegistryErrorException
	{
		Tr.entry(tc, "getUsers");
		// Passing '*' through the user filter template lists all users.
		Enumeration e = getUsers("*");
		Tr.exit(tc, "getUsers");
		return e;
	}

	/**
	 * Returns an Enumeration of user ids related to the provided pattern.
	 */

	public Enumeration getUsers(String pattern)
			throws RegistryErrorException
	{
		Tr.entry(tc, "getUsers");

		try {
			// The pattern is inserted into the configured user filter template; authenticate
			// relies on this search to resolve a login name that is not a DN.
			String filter = ldapConfig.getFilter(USER_FILTER).prepare(pattern);

			Tr.debug(tc, "filter =", filter);
			EntryEnumeration users = search(SearchControls.SUBTREE_SCOPE, filter);
			return users;
		} catch (NamingException ne) {
			Tr.exit(tc, "getUsers", ne);
			throw new RegistryErrorException(ne.getMessage());
		} finally {
			Tr.exit(tc, "getUsers");
		}
	}

	/**
	 * Initializes the LDAP registry with the given properties.
	 *
	 * @param props
	 *            Properties to initialize registry with
	 *
	 * @exception RegistryErrorException
	 *                Thrown if an initialization error occurs
	 */

	public void initialize(Properties props) throws RegistryErrorException
	{
		Tr.entry(tc, "initialize");

		// type and realm are inherited fields.
		type = "LDAP";
		try {
			ldapConfig = new LdapConfig(props);
		} catch (Exception exc) {
			Tr.error(tc, Constants.nls.getString("security.registry.ldap.initerror", "LDAP initialization error"), exc);
			throw new RegistryErrorException(exc.toString());
		}

		// Do some validation of the configuration
		String dirUrl = ldapConfig.getDirectoryUrl();
		// Configuration is rejected without a directory URL, a directory type, or the user and
		// group filter templates, because getUsers and getGroups need those filters.
		if (dirUrl == null || dirUrl.length() == 0)
			throw new RegistryErrorException("No Directory URL");
		String dirType = ldapConfig.getDirectoryType();
		if (dirType == null || dirType.length() == 0)
			throw new RegistryErrorException("No Directory Type");
		if (ldapConfig.getFilter(USER_FILTER) == null)
			throw new RegistryErrorException("No User Filter");
		if (ldapConfig.getFilter(GROUP_FILTER) == null)
			throw new RegistryErrorException("No Group Filter");

		int idx = dirUrl.indexOf("://");
		int end = dirUrl.indexOf('/', idx + 3);
		realm = dirUrl.substring(idx + 3, end < 0 ? dirUrl.length() : end);

		idMap = new IdMap(ldapConfig);
		certMap = new CertificateMapper();
		// Certificate mapping settings that the mapper rejects are only traced, so initialization
		// still succeeds.
		try {
			certMap.setLdapMapMode(props.getProperty(CERTIFICATE_MAP_MODE));
			certMap.setLdapFilterDescriptor(props.getProperty(CERTIFICATE_MAP_FILTER));
		} catch (CertificateMapperException cme) {
			Tr.debug(tc, "initialize", cme);
		}

		Tr.exit(tc, "initialize");
	}

	public boolean isValidGroup(String securityName)
			throws RegistryErrorException
	{
		try {
			Tr.entry(tc, "isValidGroup");
			// The group exists when an object-scope search at its name returns an entry. A missing
			// entry raises NameNotFoundException and, like any other directory error, gives false.
			return (getEntry(securityName) != null);
		} catch (NamingException ne) {
			return false;
		} finally {
			Tr.exit(tc, "isValidGroup");
		}
	}

	public boolean isValidUser(String securityName)
			throws RegistryErrorException
	{
		Tr.entry(tc, "isValidUser");

		try {
			// Same existence test as isValidGroup.
			return (getEntry(securityName) != null);
		} catch (NamingException ne) {
			Tr.debug(tc, "isValidUser", ne);
			Tr.exit(tc, "isValidUser");
			return false;
		}
	}

	public com.ibm.WebSphereSecurity.Credential mapCredential(com.ibm.WebSphereSecurity.Credential cred)
			throws CredentialMapNotSupportedException,
			CredentialMapFailedException, RegistryErrorException
	{
		// Maps a client certificate to a directory user. The token bytes are parsed as an X.509
		// certificate, the CertificateMapper turns it into a filter and a scope, and the single
		// matching entry becomes the credential's security name.
		Tr.entry(tc, "mapCredential");
		checkStopped();
		X509Certificate cert = null;
		String name = null;

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			ByteArrayInputStream bais = new ByteArrayInputStream(
					cred.credentialToken);
			cert = (X509Certificate) cf.generateCertificate(bais);

		} catch (CertificateException ex) {
			// A token that is not a certificate is reported as not supported rather than as a
			// failed mapping.
			Tr.exit(tc, "mapCredential", ex);
			throw new CredentialMapNotSupportedException("");
		}

		try {
			String filter = certMap.getLdapSearchFilter(cert);
			int searchScope = certMap.getLdapSearchScope();

			if (tc.isDebugEnabled()) {
				Tr.debug(tc, "filter =", filter);
				Tr.debug(tc, "searchScope =", new Integer(searchScope));
			}
			// With object scope, the mapper's output is a DN rather than a search filter.
			if (searchScope == SearchControls.OBJECT_SCOPE) {

				// To search for a particular DN, case insensitive, we need to normalize
				// the DN returned from certificate mapping.  We need to search the
				// user registry for the entry because it may not follow the same
				// case when authenticating a user.
				String nDn = getNormalizedDN(filter);
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "certificate dn =", filter);
					Tr.debug(tc, "normalized  dn =", nDn);
				}
				// The name is used only once its entry is found in the directory.
				if (nDn != null && getEntry(nDn) != null)
					name = nDn;

			} else {
				// Other scopes search from the base DN, and the certificate maps only if exactly
				// one entry matches; a second match resets name to null.
				EntryEnumeration ee = search(searchScope, filter);
				if (ee.hasMoreElements()) {
					name = (String) ee.nextElement();
					if (ee.hasMoreElements()) {
						name = null;
					}
				}
			}

		} catch (NamingException e) {
		} catch (CertificateMapperException e) {
		}

		// Directory and mapper errors above leave name null and end here as a mapping failure, the
		// same result as no match.
		if (name == null) {
			String s = Constants.nls.getString("security.registry.ldap.mapcredential", "Cannot credential map given credential token into LDAP");
			Tr.error(tc, s);
			throw new CredentialMapFailedException(s);
		}

		com.ibm.WebSphereSecurity.Credential retCred;
		try {
			// A NoSuchEntryException while building the credential is reported with the same
			// message.
			retCred = createCredential(name);
		} catch (NoSuchEntryException e) {
			String s = Constants.nls.getString("security.registry.ldap.mapcredential", "Cannot credential map given credential token into LDAP");
			Tr.error(tc, s);
			throw new CredentialMapFailedException(s);
		}
		Tr.exit(tc, "mapCredential");
		return retCred;
	}

	/**
	 * Normalize the DN for comparison
	 *   - lowercase each attribute type
	 *   - drop spaces before each attribute type and before each value;
	 *     separators escaped with a backslash are kept as part of the value.
	 */
	private static String normalizeDN(String dn)
	{
		// Example: 'CN = Jo, OU=x' becomes 'cn=Jo,ou=x'. Spaces around the type and after '=' are
		// dropped and the type is lowercased. From the value's first character on, characters are
		// kept as they are until an unescaped ',' or ';' starts the next RDN, so spaces at the end
		// of a value remain.
		int dnlen = dn.length();
		StringBuffer sb = new StringBuffer(dnlen);

		boolean removeSpace = true;
		boolean lowerCase = true;
		char prevChar = ' ';

		for (int i=0; i<dnlen; i++) {
			char c = dn.charAt(i);

			// While removeSpace is set, spaces are skipped; characters are lowercased up to '=',
			// and the first value character ends the skipping.
			if (removeSpace) {
				if (c != ' ') {
					if (lowerCase) {
						sb.append(Character.toLowerCase(c));
					}
					else {
						sb.append(c);
						removeSpace = false;
					}
					if (c == '=') {
						lowerCase = false;
					}
				}
			}
			else {
				if (c == ',' || c == ';') {
					// A separator right after a backslash belongs to the value and does not start
					// a new RDN.
					if (prevChar != '\\') {
						removeSpace = true;
						lowerCase = true;
					}
				}
				sb.append(c);
			}
			prevChar = c;
		}

		return sb.toString();
	}

	protected EntryEnumeration search(int searchScope, String filter)
	throws NamingException
	{
		// Searches the whole configured base DN.
		return search(ldapConfig.getBaseDn(), searchScope, filter);
	}

	protected EntryEnumeration search(String baseDn, int searchScope, String filter)
	throws NamingException
	{
		// Requests no attributes, so callers get only entry names through EntryEnumeration, which
		// also receives the base DN.
		return new EntryEnumeration(baseDn, search(baseDn, searchScope, filter, noAttrs));
	}

	protected NamingEnumeration search(String baseDn, int searchScope,
			String filter, String[] retAttrs) throws NamingException
	{
		NamingException lastException = null;
		SearchControls controls = new SearchControls();

		controls.setSearchScope(searchScope);
		controls.setReturningAttributes(retAttrs);
		// Results carry names and attributes but no bound objects.
		controls.setReturningObjFlag(false);

		// Up to RETRIES (3) attempts, disconnecting after each failure; the last exception is
		// rethrown. Only starting the search is retried, not later reads from the enumeration. A
		// stopped registry also makes all three attempts, because getRootDSE then throws
		// ConfigurationException, which is a NamingException. A missing base entry is an
		// answer, not a connection fault, and is thrown at once.
		for (int i=0; i<RETRIES; i++) {
			try {
				NamingEnumeration nEnum = getRootDSE().search(baseDn, filter, controls);
				return nEnum;
			}
			catch (NameNotFoundException nnf) {
				throw nnf;
			}
			catch (NamingException ne) {
				disconnect();
				lastException = ne;
			}
		}
		throw lastException;
	}

	public com.ibm.WebSphereSecurity.Credential validate(byte[] credential) throws ValidationNotSupportedException,
			RegistryErrorException
	{
		Tr.entry(tc, "validate");
		// This registry does not support token validation; every call traces the exception and
		// throws ValidationNotSupportedException.
		ValidationNotSupportedException ex = new ValidationNotSupportedException();
		Tr.exit(tc, "validate", ex);
		throw ex;
	}

}
