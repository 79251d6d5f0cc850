// Stands in for the RMI-IIOP runtime's incoming request type.
package com.sun.rmi;

public interface ServerRequest
{
	public byte[] getObjectKey();
}
