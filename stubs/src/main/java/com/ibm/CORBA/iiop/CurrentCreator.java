// Stands in for the ORB's factory of a service's Current object.
package com.ibm.CORBA.iiop;

public interface CurrentCreator
{
	public org.omg.CORBA.Current create_current();
}
