// Stands in for the ORB security service's extended security interfaces.
package com.ibm.IExtendedSecurityPriv;

public interface Current extends org.omg.SecurityLevel2.Current
{
}
