package com.ibm.ejs.sm.server;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

/**
 * The admin object of a server, exported under the server's name.
 */
public class ServerUtilImpl extends PortableRemoteObject implements ServerUtil
{
    private static final TraceComponent tc = Tr.register(ServerUtilImpl.class);

    private ManagedServer server;
    private String uuid;

    public ServerUtilImpl(ManagedServer server, String uuid) throws RemoteException
    {
        this.server = server;
        this.uuid = uuid;
    }

    public String getUuid() throws RemoteException
    {
        return uuid;
    }

    // the stop waits for the calls in progress, this one too, before it
    // takes the ORB down, so it runs in a thread of its own
    public void shutdown(final int interval) throws RemoteException
    {
        Tr.event(tc, "shutdown", new Integer(interval));
        new Thread() {
            public void run()
            {
                try {
                    server.shutdown(interval);
                } catch (Exception ex) {
                    Tr.warning(tc, "Failed to stop the server {0}", new Object[] { ex });
                }
            }
        }.start();
    }
}
