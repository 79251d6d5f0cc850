package com.ibm.ejs.sm.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The admin interface a server exports under its name when it has a uuid.
 */
public interface ServerUtil extends Remote
{
    public String getUuid() throws RemoteException;

    // stop the server; the interval is passed to its shutdown
    public void shutdown(int interval) throws RemoteException;
}
