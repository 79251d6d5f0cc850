// Stands in for the ORB's output stream for a traced connection; the served ORB writes to the connection.
package com.ibm.CORBA.iiop;

public class CommTraceOS extends com.sun.rmi.iiop.IIOPOutputStream
{
	public CommTraceOS(com.sun.rmi.iiop.ORB orb, com.sun.rmi.iiop.Connection connection)
	{
		super(orb);
	}
}
