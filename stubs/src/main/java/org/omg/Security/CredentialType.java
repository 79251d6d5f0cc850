// Stands in for the ORB security service's old-shape OMG Security module.
package org.omg.Security;

/**
 * Which credentials of the current execution: the invocation, the
 * non-repudiation or the process's own credentials.
 */
public final class CredentialType implements org.omg.CORBA.portable.IDLEntity
{
    public static final int _SecInvocationCredentials = 0;
    public static final int _SecNRCredentials = 1;
    public static final int _SecOwnCredentials = 2;
    public static final CredentialType SecInvocationCredentials = new CredentialType(_SecInvocationCredentials);
    public static final CredentialType SecNRCredentials = new CredentialType(_SecNRCredentials);
    public static final CredentialType SecOwnCredentials = new CredentialType(_SecOwnCredentials);

    private int value;

    private CredentialType(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }
}
