// Stands in for the ORB's resolver of incoming object keys type.
package com.ibm.CORBA.iiop;

public interface ObjectResolver
{
}
