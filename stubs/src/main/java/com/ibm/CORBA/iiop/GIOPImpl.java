// Stands in for the ORB's IIOP transport; the served ORB listens and connects.
package com.ibm.CORBA.iiop;

import com.sun.rmi.ClientGIOP;
import com.sun.rmi.Endpoint;
import com.sun.rmi.ServerGIOP;

public class GIOPImpl implements ClientGIOP, ServerGIOP
{
	private com.sun.rmi.iiop.ORB orb;
	private ConnectionTable connectionTable;

	public GIOPImpl(com.sun.rmi.iiop.ORB orb, com.sun.rmi.iiop.ORB owner)
	{
		this.orb = orb;
		connectionTable = new ConnectionTable(owner);
	}

	public Object getConnectionTable()
	{
		return connectionTable;
	}

	// The served ORB's plain IIOP listener.
	public Endpoint getEndpoint(int type, int port, Object info)
	{
		final int listening = orb.getLegacyServerSocketManager().legacyGetTransientServerPort("IIOP_CLEAR_TEXT");
		return new Endpoint() {
			public int getPort()
			{
				return listening;
			}
		};
	}
}
