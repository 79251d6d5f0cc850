// Stands in for the RMI-IIOP runtime's server transport type.
package com.sun.rmi;

public interface ServerGIOP
{
	// The listening endpoint for the given type and port; the arguments select nothing on the served ORB.
	public Endpoint getEndpoint(int type, int port, Object info);
}
