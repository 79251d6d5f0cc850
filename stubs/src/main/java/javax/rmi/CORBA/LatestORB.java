// Stands in for the RMI-IIOP runtime's record of the most recently initialised ORB.
package javax.rmi.CORBA;

import org.omg.CORBA.ORB;

public class LatestORB
{
	private static ORB latest;

	public static synchronized void set(ORB orb)
	{
		latest = orb;
	}

	public static synchronized ORB get()
	{
		return latest;
	}
}
