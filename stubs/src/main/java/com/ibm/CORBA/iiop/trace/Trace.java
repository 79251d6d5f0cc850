// Stands in for the ORB's communication trace settings.
package com.ibm.CORBA.iiop.trace;

public class Trace
{
	// Set when communication trace is split into separate files.
	public static boolean split = false;
}
