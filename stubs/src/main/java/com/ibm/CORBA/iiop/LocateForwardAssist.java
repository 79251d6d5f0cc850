// Stands in for the ORB's locate forwarding hook type.
package com.ibm.CORBA.iiop;

public interface LocateForwardAssist
{
}
