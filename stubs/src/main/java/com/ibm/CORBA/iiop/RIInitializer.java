// Stands in for the ORB's calls to its server request interceptors: a portable interceptor of the served ORB calls those in the ORB's RIs.
package com.ibm.CORBA.iiop;

import com.sun.corba.ee.spi.legacy.interceptor.ORBInitInfoExt;

import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableInterceptor.USER_EXCEPTION;

public class RIInitializer extends LocalObject implements ORBInitializer
{
	public void pre_init(ORBInitInfo info)
	{
	}

	public void post_init(ORBInitInfo info)
	{
		Object orb = ((ORBInitInfoExt) info).getORB();
		if (orb instanceof ORB) {
			try {
				info.add_server_request_interceptor(new Server(((ORB) orb).riHandler()));
			} catch (org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName ex) {
				throw new org.omg.CORBA.INTERNAL(ex.toString());
			}
		}
	}

	static class Server extends LocalObject implements ServerRequestInterceptor
	{
		private RIs ris;

		Server(RIs ris)
		{
			this.ris = ris;
		}

		public String name()
		{
			return "com.ibm.CORBA.iiop.RIs";
		}

		public void destroy()
		{
		}

		public void receive_request_service_contexts(ServerRequestInfo ri) throws ForwardRequest
		{
			Object[] l = interceptors();
			for (int i = 0; i < l.length; i++)
				if (l[i] instanceof ServerMarshaledDataRI)
					((ServerMarshaledDataRI) l[i]).server_undemarshalled_request(new RequestHolder(ri));
		}

		public void receive_request(ServerRequestInfo ri) throws ForwardRequest
		{
			Object[] l = interceptors();
			for (int i = 0; i < l.length; i++)
				if (l[i] instanceof ServerNonMarshaledDataRI)
					((ServerNonMarshaledDataRI) l[i]).server_demarshalled_request(new RequestHolder(ri));
		}

		// The served ORB writes the reply after this point, so both response calls come here.
		public void send_reply(ServerRequestInfo ri)
		{
			RequestHolder rh = new RequestHolder(ri);
			Object[] l = interceptors();
			for (int i = 0; i < l.length; i++)
				if (l[i] instanceof ServerNonMarshaledDataRI)
					((ServerNonMarshaledDataRI) l[i]).server_unmarshalled_response(rh);
			for (int i = 0; i < l.length; i++)
				if (l[i] instanceof ServerMarshaledDataRI)
					((ServerMarshaledDataRI) l[i]).server_marshalled_response(rh);
			rh.reply();
		}

		public void send_exception(ServerRequestInfo ri) throws ForwardRequest
		{
			RequestHolder rh = new RequestHolder(ri);
			boolean user = ri.reply_status() == USER_EXCEPTION.value;
			Object[] l = interceptors();
			for (int i = 0; i < l.length; i++) {
				if (l[i] instanceof ServerExceptionRI) {
					if (user)
						((ServerExceptionRI) l[i]).server_user_exception(rh);
					else
						((ServerExceptionRI) l[i]).server_system_exception(rh, new ServerFlow());
				}
			}
			rh.reply();
		}

		public void send_other(ServerRequestInfo ri) throws ForwardRequest
		{
		}

		private Object[] interceptors()
		{
			return ris.serverInterceptors.toArray();
		}
	}
}
