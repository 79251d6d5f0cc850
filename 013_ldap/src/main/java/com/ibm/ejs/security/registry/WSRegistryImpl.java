/*
 * Abstract base for user registries: subclasses supply authenticate, getGroupsForUser and doStop,
 * while this class keeps the type and realm, a one-way stopped flag, and helpers that build and
 * take apart privilege attribute ids. stop sets the flag and then hands over to doStop, and
 * subclasses guard their calls with checkStopped. getAssociatedEntries ties the parts together,
 * turning a user id into group ids through the subclass's getGroupsForUser and appendRealm.
 */
package com.ibm.ejs.security.registry;

import com.ibm.WebSphereSecurity.AuthenticationFailedException;
import com.ibm.WebSphereSecurity.AuthenticationNotSupportedException;
import com.ibm.WebSphereSecurity.BasicAuthData;
import com.ibm.WebSphereSecurity.Credential;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.security.util.TypedStringCollection;

import java.util.Properties;

/**
 * Common part of the user registries: the registry type and realm, the
 * stopped state, and privilege attribute ids of the form "kind:realm/name".
 */
public abstract class WSRegistryImpl
{
    private static final TraceComponent tc = Tr.register(WSRegistryImpl.class);

    public static final byte[] nullByteArray = new byte[0];
    public static final String nullString = "";
    public static final String[] nullStringArray = new String[0];

    protected String type;
    protected String realm;
    /**
     * Never cleared once set; no method here restarts a stopped registry.
     */
    private boolean stopped = false;

    public abstract Credential authenticate(BasicAuthData authData)
        throws AuthenticationFailedException, AuthenticationNotSupportedException, RegistryErrorException;

    public abstract String[] getGroupsForUser(String securityName)
        throws RegistryErrorException, NoSuchEntryException;

    protected abstract void doStop(Properties properties);

    public void stop(Properties properties)
    {
        Tr.entry(tc, "stop");
        // Set before doStop runs, so any checkStopped made during or after the subclass teardown
        // already throws.
        stopped = true;
        doStop(properties);
        Tr.exit(tc, "stop");
    }

    protected boolean isStopped()
    {
        return stopped;
    }

    protected void checkStopped() throws RegistryErrorException
    {
        if (stopped)
            throw new RegistryErrorException(type + " registry stopped");
    }

    // the credential is stamped with this registry's realm
    protected void appendRealm(Credential cred)
    {
        cred.realm = realm;
    }

    /**
     * Builds an id from kind, realm and name, e.g. kind "user", realm "corp", name "bob" gives
     * "user:corp/bob".
     */
    protected String appendRealm(String kind, String name)
    {
        return kind + ":" + realm + "/" + name;
    }

    /**
     * The entries associated with a privilege attribute id: for a user, its
     * groups as group privilege attribute ids.
     */
    protected TypedStringCollection[] getAssociatedEntries(String kind, String privilegeAttributeId)
        throws RegistryErrorException, UnsupportedEntryTypeException, NoSuchEntryException
    {
        // Only the kind is checked first, so any other kind fails before the id is looked at.
        if (!"user".equals(kind))
            throw new UnsupportedEntryTypeException(kind);
        // An empty name yields the bare prefix, e.g. "user:corp/", which a valid user id must
        // start with.
        String prefix = appendRealm(kind, "");
        if (!privilegeAttributeId.startsWith(prefix))
            throw new NoSuchEntryException(privilegeAttributeId);
        // Strips the prefix, e.g. "user:corp/bob" asks getGroupsForUser("bob"); a group "admins"
        // then becomes "group:corp/admins".
        String[] groups = getGroupsForUser(privilegeAttributeId.substring(prefix.length()));
        String[] ids = new String[groups.length];
        for (int i = 0; i < groups.length; i++)
            ids[i] = appendRealm("group", groups[i]);
        // Always exactly one collection of type "group", empty when the user has no groups.
        return new TypedStringCollection[] { new TypedStringCollection("group", ids) };
    }
}
