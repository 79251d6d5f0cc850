// Stands in for the ORB's hook told when an object reference is created or updated.
package com.ibm.CORBA.iiop;

public interface IORAccessor
{
	public void create(IOR ior);

	public void update(IOR ior);
}
