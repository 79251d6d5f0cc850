// Stands in for the RMI-IIOP runtime's CDR input stream; the served ORB's encapsulation stream does the work.
package com.sun.rmi.iiop;

import java.nio.ByteOrder;

import com.sun.corba.ee.impl.encoding.EncapsInputStream;
import com.sun.corba.ee.spi.ior.iiop.GIOPVersion;
import com.sun.rmi.MarshalInputStream;

public class CDRInputStream extends EncapsInputStream implements MarshalInputStream
{
	public CDRInputStream(org.omg.CORBA.ORB orb, byte[] data, int size)
	{
		super(orb, data, size);
	}

	public CDRInputStream(org.omg.CORBA.ORB orb, byte[] data, int size, boolean littleEndian)
	{
		super(orb, data, size, littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN, GIOPVersion.V1_2);
	}
}
