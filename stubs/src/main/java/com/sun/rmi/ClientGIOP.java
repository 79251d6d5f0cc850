// Stands in for the RMI-IIOP runtime's client transport type.
package com.sun.rmi;

public interface ClientGIOP
{
}
