// Stands in for the RMI-IIOP runtime's marshalling input stream type.
package com.sun.rmi;

public interface MarshalInputStream
{
}
