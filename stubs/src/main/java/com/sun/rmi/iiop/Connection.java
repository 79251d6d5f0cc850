// Stands in for the RMI-IIOP runtime's connection class: only the local host lookup.
package com.sun.rmi.iiop;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Connection
{
	public static String getLocalHost()
	{
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
