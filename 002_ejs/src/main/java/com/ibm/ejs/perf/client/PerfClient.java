package com.ibm.ejs.perf.client;

import com.ibm.ejs.sm.beans.Server;
import com.ibm.ejs.sm.exception.OpException;

import java.rmi.RemoteException;

/**
 * A client's cache of the performance data of servers.
 */
public interface PerfClient
{
   // follows the named data of a server; returns its versioned entry
   public PerfValue add(Server server, String name) throws RemoteException, OpException;
   // fetches new values; false when refused or failed
   public boolean refresh();
   // returns the previous delay
   public long setMinDelayMilliseconds(long minDelay);
}
