// Stands in for the ORB's request interceptor base class.
package com.ibm.CORBA.iiop;

public abstract class RequestInterceptor
{
	protected com.sun.rmi.iiop.ORB orb;

	public RequestInterceptor(com.sun.rmi.iiop.ORB orb)
	{
		this.orb = orb;
	}
}
