// Stands in for the ORB's subcontract registry.
package com.ibm.CORBA.iiop;

public class SubcontractRegistry extends com.sun.rmi.SubcontractRegistry
{
	public SubcontractRegistry(int size)
	{
		super(size);
	}
}
