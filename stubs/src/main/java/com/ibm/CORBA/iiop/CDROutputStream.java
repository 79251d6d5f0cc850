// Stands in for the ORB's CDR output stream.
package com.ibm.CORBA.iiop;

public class CDROutputStream extends com.sun.rmi.iiop.IIOPOutputStream
{
	public CDROutputStream(com.sun.rmi.iiop.ORB orb)
	{
		super(orb);
	}
}
