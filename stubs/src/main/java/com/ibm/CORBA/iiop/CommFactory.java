// Stands in for the ORB's communication plugin factory type.
package com.ibm.CORBA.iiop;

public interface CommFactory
{
}
