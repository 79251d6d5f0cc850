// Stands in for the ORB's CDR input stream.
package com.ibm.CORBA.iiop;

public class CDRInputStream extends com.sun.rmi.iiop.CDRInputStream
{
	public CDRInputStream(com.sun.rmi.iiop.ORB orb, byte[] data, int size)
	{
		super(orb, data, size);
	}

	public CDRInputStream(com.sun.rmi.iiop.ORB orb, byte[] data, int size, boolean littleEndian)
	{
		super(orb, data, size, littleEndian);
	}
}
