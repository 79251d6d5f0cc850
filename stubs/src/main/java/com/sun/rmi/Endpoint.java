// Stands in for the RMI-IIOP runtime's listening endpoint.
package com.sun.rmi;

public interface Endpoint
{
	public int getPort();
}
