// Stands in for the ORB's server interceptor called while the request and the reply are in their marshaled form.
package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

public interface ServerMarshaledDataRI
{
	public void server_undemarshalled_request(RequestHolder rh) throws SystemException;

	public void server_marshalled_response(RequestHolder rh) throws SystemException;
}
