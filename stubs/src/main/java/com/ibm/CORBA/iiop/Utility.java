// Stands in for the ORB's utility class: the server callback and its messages.
package com.ibm.CORBA.iiop;

import java.util.Hashtable;

public class Utility
{
	private static Hashtable messages = new Hashtable();
	static {
		messages.put("ORB.NullgetThreadPool", "The ORB has no thread pool.");
		messages.put("ORB.NullsetThreadPool", "A null thread pool cannot be set on the ORB.");
		messages.put("ORB.noObjectResolver", "The ORB has no object resolver; set com.ibm.CORBA.ObjectResolver.");
	}

	// The served ORB has readied the servant on connect, so there is nothing to call back.
	public static void serverCallback(Object servant)
	{
	}

	public static String getMessage(String key)
	{
		String msg = (String) messages.get(key);
		return msg != null ? msg : key;
	}
}
