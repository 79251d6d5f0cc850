// Stands in for the ORB's request interceptor list.
package com.ibm.CORBA.iiop;

import java.util.Vector;

public class RIs
{
	protected Vector clientInterceptors = new Vector();
	protected Vector serverInterceptors = new Vector();

	public void addRequestInterceptor(RequestInterceptor ri, boolean bClient)
	{
		(bClient ? clientInterceptors : serverInterceptors).addElement(ri);
	}

	public void removeRequestInterceptor(RequestInterceptor ri)
	{
		clientInterceptors.removeElement(ri);
		serverInterceptors.removeElement(ri);
	}
}
