// Stands in for the distributed debugger's trace hook; it traces through the server's trace.
package com.ibm.debug.olt.ivbtrjrt;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

public class OLT
{
	private static final TraceComponent tc = Tr.register(OLT.class);

	public static final OLT trace = new OLT();

	public void TrcExit(int id)
	{
		Tr.debug(tc, "TrcExit", new Integer(id));
	}
}
