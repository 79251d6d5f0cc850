// Stands in for the RMI-IIOP runtime's utility class; stub loading is handed to the served ORB.
package com.sun.rmi.util;

import javax.rmi.CORBA.Tie;

public class Utility
{
	public static void dprint(Object obj, String msg)
	{
		System.out.println(obj.getClass().getName() + "(" + Thread.currentThread() + "): " + msg);
	}

	// Big-endian int at offset.
	public static int bytesToInt(byte[] b, int offset)
	{
		return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16)
			| ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
	}

	// The stub class is chosen by the served ORB, so stubClass is not consulted.
	public static Object loadStub(Tie tie, Class stubClass, String codebase, boolean onlyMostDerived)
	{
		return com.sun.corba.ee.impl.util.Utility.loadStub(tie, null, codebase, onlyMostDerived);
	}

	public static Class loadStubClass(String repId, String codebase, Object codebaseDelegate, Class expectedType)
		throws ClassNotFoundException
	{
		return com.sun.corba.ee.impl.util.Utility.loadStubClass(repId, codebase, expectedType);
	}
}
