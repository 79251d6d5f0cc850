// Stands in for the ORB's server interceptor called once the request is read and before the reply is written.
package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

public interface ServerNonMarshaledDataRI
{
	public void server_demarshalled_request(RequestHolder rh) throws SystemException;

	public void server_unmarshalled_response(RequestHolder rh) throws SystemException;
}
