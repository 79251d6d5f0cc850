// Stands in for the ORB's server interceptor called before an exception reply.
package com.ibm.CORBA.iiop;

public interface ServerExceptionRI
{
	public void server_user_exception(RequestHolder rh);

	public void server_system_exception(RequestHolder rh, ServerFlow sf);
}
