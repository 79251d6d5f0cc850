// Stands in for the ORB's thread pool plugin; the served ORB runs its own threads.
package com.ibm.CORBA.iiop;

public class ThreadPool
{
	// The served ORB owns the worker threads, so there is nothing to release here.
	public void cleanup()
	{
	}
}
