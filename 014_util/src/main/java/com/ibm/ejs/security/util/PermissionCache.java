/*
 * Caches the permission arrays that the security server grants to each privilege attribute id.
 * update fetches them over a remote call, and a failure of that call becomes a CacheException.
 */
package com.ibm.ejs.security.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.security.SecurityServer;
import com.ibm.ejs.sm.beans.WebspherePermission;

import java.rmi.RemoteException;

/**
 * The permissions granted to each user or group, by privilege attribute id,
 * as the security server holds them.
 */
public class PermissionCache extends Cache
{
    private static final TraceComponent tc = Tr.register(PermissionCache.class);

    private SecurityServer securityServer;

    public PermissionCache(SecurityServer securityServer, Integer size)
    {
        // Unlike the credential cache, no timeout is passed here. A null size throws
        // NullPointerException on unboxing.
        super(size.intValue(), true);
        this.securityServer = securityServer;
    }

    public WebspherePermission[] getGrantedPermissions(String privilegeAttributeId) throws CacheException
    {
        return (WebspherePermission[])get(privilegeAttributeId);
    }

    protected void update(Object key, Entry entry) throws CacheException
    {
        Tr.debug(tc, "update", key);
        try {
            entry.value = securityServer.getGrantedPermissions((String)key);
        } catch (RemoteException e) {
            // Only the text of the remote exception is kept in the CacheException.
            throw new CacheException(e.toString());
        }
    }
}
