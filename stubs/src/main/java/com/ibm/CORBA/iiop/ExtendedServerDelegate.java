// Stands in for the ORB's server subcontract that exports through an object resolver.
package com.ibm.CORBA.iiop;

public interface ExtendedServerDelegate extends com.sun.rmi.ServerSubcontract
{
	public void setObjectResolver(ObjectResolver resolver);

	public void createObjectRef(org.omg.CORBA.Object servant);

	public void createLocalObjectRef(org.omg.CORBA.Object servant);

	public void createLocalObjref(byte[] objectKey, org.omg.CORBA.Object servant);
}
