// Stands in for the RMI-IIOP runtime's server subcontract.
package com.sun.rmi;

public interface ServerSubcontract
{
	public void createObjref(byte[] objectKey, Object servant);

	public ServerResponse dispatch(ServerRequest request);

	public IOR locate(byte[] objectKey);

	public Object getServant(byte[] objectKey);
}
