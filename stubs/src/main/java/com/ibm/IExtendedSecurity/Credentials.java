// Stands in for the ORB security service's extended security interfaces.
package com.ibm.IExtendedSecurity;

public interface Credentials extends CredentialsOperations, org.omg.SecurityLevel2.Credentials
{
}
