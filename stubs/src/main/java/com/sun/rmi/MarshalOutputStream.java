// Stands in for the RMI-IIOP runtime's marshalling output stream type.
package com.sun.rmi;

public interface MarshalOutputStream
{
}
