/*
 * Plain holder whose fields are all public; the full constructor stores each argument by
 * reference, so the token and string arrays stay shared with whoever passed them.
 */
package com.ibm.WebSphereSecurity;

/**
 * What a user registry returns for an authenticated or mapped user.
 */
public final class Credential
{
    public byte[] credentialToken;
    public int expiration;
    public String displayName;
    public String securityName;
    public String[] groups;
    /**
     * Set to the registry's realm by WSRegistryImpl.appendRealm, replacing any value given here.
     */
    public String realm;
    public String[] extensions;

    public Credential()
    {
    }

    public Credential(byte[] credentialToken, int expiration, String displayName, String securityName,
                      String[] groups, String realm, String[] extensions)
    {
        this.credentialToken = credentialToken;
        this.expiration = expiration;
        this.displayName = displayName;
        this.securityName = securityName;
        this.groups = groups;
        this.realm = realm;
        this.extensions = extensions;
    }
}
