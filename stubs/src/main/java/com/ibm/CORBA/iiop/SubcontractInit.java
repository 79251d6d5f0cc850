// Stands in for the ORB's subcontract set-up plugin: servants are exported through the served ORB.
package com.ibm.CORBA.iiop;

import org.omg.CORBA.NO_IMPLEMENT;

import com.sun.rmi.ServerRequest;
import com.sun.rmi.ServerResponse;

public class SubcontractInit
{
	// The served ORB's transient object adapter id.
	private static final int GENERIC_SCID = 2;
	private static final int OBJECT_RESOLVER_SCID = 18;

	public SubcontractInit(com.sun.rmi.iiop.ORB orb)
	{
		orb.getSubcontractRegistry().registerServerSubcontract(GENERIC_SCID, new Exporter(orb));
		orb.getSubcontractRegistry().registerServerSubcontract(OBJECT_RESOLVER_SCID, new Exporter(orb));
	}

	public int genericSCID()
	{
		return GENERIC_SCID;
	}

	static class Exporter implements ExtendedServerDelegate
	{
		private com.sun.rmi.iiop.ORB orb;
		private ObjectResolver resolver;

		Exporter(com.sun.rmi.iiop.ORB orb)
		{
			this.orb = orb;
		}

		// The served ORB chooses the object key; a caller's own key cannot be kept.
		public void createObjref(byte[] objectKey, Object servant)
		{
			if (objectKey != null)
				throw new NO_IMPLEMENT("export under a given object key");
			orb.exportServant((org.omg.CORBA.Object) servant);
		}

		public void setObjectResolver(ObjectResolver resolver)
		{
			this.resolver = resolver;
		}

		public void createObjectRef(org.omg.CORBA.Object servant)
		{
			createObjref(null, servant);
		}

		public void createLocalObjectRef(org.omg.CORBA.Object servant)
		{
			createObjref(null, servant);
		}

		public void createLocalObjref(byte[] objectKey, org.omg.CORBA.Object servant)
		{
			createObjref(objectKey, servant);
		}

		// Requests are dispatched and located by the served ORB.
		public ServerResponse dispatch(ServerRequest request)
		{
			throw new NO_IMPLEMENT("dispatch");
		}

		public com.sun.rmi.IOR locate(byte[] objectKey)
		{
			throw new NO_IMPLEMENT("locate");
		}

		public Object getServant(byte[] objectKey)
		{
			throw new NO_IMPLEMENT("getServant");
		}
	}
}
