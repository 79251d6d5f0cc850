// Stands in for the RMI-IIOP runtime's client subcontract.
package com.sun.rmi;

public interface ClientSubcontract
{
	public void unmarshal(IOR ior);

	public void setOrb(org.omg.CORBA.ORB orb);
}
