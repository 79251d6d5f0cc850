// Stands in for the RMI-IIOP runtime's interoperable object reference.
package com.sun.rmi;

public interface IOR
{
	public Profile getProfile();

	public String getCodebase();

	public String getTypeId();

	public interface Profile
	{
		public byte[] getObjectKey();

		public String getHost();
	}
}
