// Stands in for the ORB security service's local security objects.
package com.ibm.ISecurityLocalObjectBaseL13Impl;

import org.omg.CORBA.LocalObject;
import org.omg.Security.CredentialType;
import org.omg.Security.InvalidCredentialType;
import org.omg.SecurityLevel2.Credentials;
import org.omg.SecurityLevel2.InvalidCredential;
import org.omg.SecurityLevel2.PrincipalAuthenticator;

/**
 * The security state of the current execution: per thread the invocation
 * credential and the received credentials, per process the own credential.
 */
public class CurrentImpl extends LocalObject implements com.ibm.IExtendedSecurityPriv.Current
{
    private ThreadLocal invocation = new ThreadLocal();
    private ThreadLocal received = new ThreadLocal();
    private Credentials own;
    private Credentials unauthenticated = CredentialsImpl.createUnauthenticated();
    private PrincipalAuthenticator authenticator;

    public CurrentImpl(Credentials own, PrincipalAuthenticator authenticator)
    {
        this.own = own;
        this.authenticator = authenticator;
    }

    public Credentials get_credentials(CredentialType type) throws InvalidCredentialType
    {
        if (type == CredentialType.SecInvocationCredentials)
            return (Credentials)invocation.get();
        if (type == CredentialType.SecOwnCredentials)
            return own;
        throw new InvalidCredentialType();
    }

    // the two flags and the context select nothing more here
    public Credentials get_credentials(CredentialType type, boolean b1, boolean b2, Object context) throws InvalidCredentialType
    {
        return get_credentials(type);
    }

    public void set_credentials(CredentialType type, Credentials cred) throws InvalidCredentialType, InvalidCredential
    {
        if (cred instanceof CredentialsImpl && !((CredentialsImpl)cred).valid)
            throw new InvalidCredential();
        if (type == CredentialType.SecInvocationCredentials)
            invocation.set(cred);
        else if (type == CredentialType.SecOwnCredentials)
            own = cred;
        else
            throw new InvalidCredentialType();
    }

    // never null: a thread that received nothing has one empty slot
    public Credentials[] received_credentials()
    {
        Credentials[] creds = (Credentials[])received.get();
        return creds != null ? creds : new Credentials[1];
    }

    public void set_received_credentials(Credentials[] creds)
    {
        received.set(creds);
    }

    public Credentials get_unauthenticated_credential()
    {
        return unauthenticated;
    }

    public PrincipalAuthenticator principal_authenticator()
    {
        return authenticator;
    }

    public boolean isServerCred(Credentials cred)
    {
        return cred != null && cred == own;
    }
}
