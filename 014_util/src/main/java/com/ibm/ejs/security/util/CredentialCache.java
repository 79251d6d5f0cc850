/*
 * Caches login credentials under a key made of the user id and password joined by a NUL character.
 * getCredential builds that key, and update splits it again to log in through the authenticator,
 * turning a failed login into a CacheException.
 */
package com.ibm.ejs.security.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import org.omg.SecurityLevel2.Credentials;
import org.omg.SecurityLevel2.LoginFailed;
import org.omg.SecurityLevel2.PrincipalAuthenticator;

/**
 * Credentials by user id and password, logged in through the principal
 * authenticator. Unused credentials are dropped after the timeout.
 */
public class CredentialCache extends Cache
{
    private static final TraceComponent tc = Tr.register(CredentialCache.class);

    private PrincipalAuthenticator authenticator;

    public CredentialCache(PrincipalAuthenticator authenticator, int size, long timeout)
    {
        super(size, timeout, true);
        this.authenticator = authenticator;
    }

    public Credentials getCredential(String userId, String password) throws CacheException
    {
        return (Credentials)get(userId + '\0' + password);
    }

    protected void update(Object key, Entry entry) throws CacheException
    {
        String k = (String)key;
        // indexOf finds the first NUL, so the user id ends there and the password is everything
        // after it. A key with no NUL gives -1, and substring then throws.
        int sep = k.indexOf('\0');
        // Only the user id is traced, not the password.
        Tr.debug(tc, "update", k.substring(0, sep));
        try {
            entry.value = authenticator.authenticate(k.substring(0, sep), k.substring(sep + 1));
        } catch (LoginFailed e) {
            throw new CacheException("Login failed for " + k.substring(0, sep));
        }
    }
}
