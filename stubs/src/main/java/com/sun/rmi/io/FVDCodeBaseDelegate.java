// Stands in for the RMI-IIOP runtime's codebase delegate used when loading stub classes.
package com.sun.rmi.io;

public class FVDCodeBaseDelegate
{
	public static final FVDCodeBaseDelegate singleton = new FVDCodeBaseDelegate();
}
