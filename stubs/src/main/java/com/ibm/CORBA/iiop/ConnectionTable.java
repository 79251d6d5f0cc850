// Stands in for the ORB's connection table: the limits go to the served ORB's connection cache.
package com.ibm.CORBA.iiop;

public class ConnectionTable
{
	private com.sun.rmi.iiop.ORB orb;

	public ConnectionTable(com.sun.rmi.iiop.ORB orb)
	{
		this.orb = orb;
	}

	public void setLowWaterMark(int n)
	{
		orb.setServedProperty("com.sun.corba.ee.connection.ORBLowWaterMark", String.valueOf(n));
	}

	public void setHighWaterMark(int n)
	{
		orb.setServedProperty("com.sun.corba.ee.connection.ORBHighWaterMark", String.valueOf(n));
	}
}
