// Stands in for the RMI-IIOP runtime's subcontract registry.
package com.sun.rmi;

import java.util.Hashtable;

import com.sun.rmi.util.Utility;

/**
 * Maps ids to server and client subcontracts; key lookups read the big-endian int at offset 4, and
 * unknown ids give null.
 */
public class SubcontractRegistry
{
	private Hashtable serverSubcontracts;
	private Hashtable clientSubcontracts;

	public SubcontractRegistry(int size)
	{
		serverSubcontracts = new Hashtable(size);
		clientSubcontracts = new Hashtable(size);
	}

	public void registerServerSubcontract(int id, ServerSubcontract sc)
	{
		serverSubcontracts.put(new Integer(id), sc);
	}

	public void registerClientSubcontract(int id, ClientSubcontract sc)
	{
		clientSubcontracts.put(new Integer(id), sc);
	}

	public ServerSubcontract getServerSubcontract(int id)
	{
		return (ServerSubcontract) serverSubcontracts.get(new Integer(id));
	}

	// An object key holds its subcontract id after the 4-byte magic.
	public ServerSubcontract getServerSubcontract(byte[] objectKey)
	{
		return getServerSubcontract(Utility.bytesToInt(objectKey, 4));
	}

	public ClientSubcontract getClientSubcontract(byte[] objectKey)
	{
		return (ClientSubcontract) clientSubcontracts.get(new Integer(Utility.bytesToInt(objectKey, 4)));
	}
}
