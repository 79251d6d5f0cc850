// Stands in for the RMI-IIOP runtime's CDR output stream; the served ORB's encapsulation stream does the work.
package com.sun.rmi.iiop;

import com.sun.corba.ee.impl.encoding.EncapsOutputStream;
import com.sun.rmi.MarshalOutputStream;

public class IIOPOutputStream extends EncapsOutputStream implements MarshalOutputStream
{
	public IIOPOutputStream(com.sun.corba.ee.spi.orb.ORB orb)
	{
		super(orb);
	}
}
