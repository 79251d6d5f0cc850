// Stands in for the RMI-IIOP runtime's outgoing reply type.
package com.sun.rmi;

public interface ServerResponse
{
}
