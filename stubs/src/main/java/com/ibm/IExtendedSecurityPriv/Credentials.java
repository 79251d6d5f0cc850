// Stands in for the ORB security service's extended security interfaces.
package com.ibm.IExtendedSecurityPriv;

public interface Credentials extends CredentialsOperations, com.ibm.IExtendedSecurity.Credentials
{
}
