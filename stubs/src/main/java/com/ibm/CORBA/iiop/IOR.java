// Stands in for the ORB's object reference; one made from an ORB alone is the nil reference.
package com.ibm.CORBA.iiop;

public class IOR implements com.sun.rmi.IOR
{
	protected com.sun.rmi.iiop.ORB orb;

	public IOR(com.sun.rmi.iiop.ORB orb)
	{
		this.orb = orb;
	}

	public com.sun.rmi.IOR.Profile getProfile()
	{
		return null;
	}

	public String getCodebase()
	{
		return null;
	}

	public String getTypeId()
	{
		return "";
	}
}
