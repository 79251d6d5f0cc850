// Stands in for the RMI-IIOP runtime's CORBA ORB base; the served ORB does the work.
package com.sun.rmi.corba;

import java.util.Iterator;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.SystemException;

public class ORB extends com.sun.corba.ee.impl.orb.ORBImpl
{
	// Value of one hex digit of a stringified reference.
	public static int hexOf(char c)
	{
		int n = Character.digit(c, 16);
		if (n < 0)
			throw new DATA_CONVERSION(1, CompletionStatus.COMPLETED_NO);
		return n;
	}

	// The served ORB's destroy leaves its listeners open; closing them frees their ports.
	public void destroy()
	{
		try {
			Iterator acceptors = getCorbaTransportManager().getAcceptors().iterator();
			while (acceptors.hasNext())
				((com.sun.corba.ee.spi.transport.Acceptor) acceptors.next()).close();
		} catch (SystemException e) {
			// a listener that could not open holds no port
		}
		super.destroy();
	}
}
