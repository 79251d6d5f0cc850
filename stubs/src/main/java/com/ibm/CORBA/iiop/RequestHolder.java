// Stands in for the ORB's holder of a request at a server interception point, over the served ORB's request info.
package com.ibm.CORBA.iiop;

import java.util.Enumeration;
import java.util.Hashtable;

import org.omg.CORBA.BAD_PARAM;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ServerRequestInfo;

public class RequestHolder
{
	private static final Object REMOVED = new Object();

	private ServerRequestInfo info;
	// id -> the request's service context read here, which goes back on the reply unless removed
	private Hashtable contexts = new Hashtable();

	public RequestHolder(ServerRequestInfo info)
	{
		this.info = info;
	}

	// The request's service context with this id, or null; a change to its data goes on the reply.
	public ServiceContext getServiceContext(int id)
	{
		Integer key = new Integer(id);
		Object sc = contexts.get(key);
		if (sc == null) {
			try {
				sc = new ServiceContext(id, info.get_request_service_context(id).context_data);
			} catch (BAD_PARAM ex) {
				sc = REMOVED;
			}
			contexts.put(key, sc);
		}
		return sc == REMOVED ? null : (ServiceContext) sc;
	}

	public void removeServiceContext(int id)
	{
		contexts.put(new Integer(id), REMOVED);
	}

	// Puts the contexts read here, as they now stand, on the reply.
	void reply()
	{
		for (Enumeration e = contexts.elements(); e.hasMoreElements();) {
			Object sc = e.nextElement();
			if (sc != REMOVED)
				info.add_reply_service_context((ServiceContext) sc, true);
		}
	}
}
