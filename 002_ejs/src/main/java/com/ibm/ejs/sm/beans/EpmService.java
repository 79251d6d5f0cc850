package com.ibm.ejs.sm.beans;

import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.sm.exception.OpException;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * The performance data of servers.  Results for a server come wrapped in a
 * group named by getEpmGroup; get(), getRecursive() and queryRecursive()
 * give a group "allServers" of those wrappers, holding the data this
 * session has added.
 */
public interface EpmService extends EJBObject
{
    public String getEpmGroup(Server server) throws RemoteException, OpException;
    // the server that holds a repository object
    public Server getROServer(RepositoryObject ro) throws RemoteException, OpException;
    // follows the named data; returns its queries
    public PerfValue add(Server server, String name) throws RemoteException, OpException;
    public PerfValue remove(Server server, String name) throws RemoteException, OpException;
    public PerfValue get(Server server, String name) throws RemoteException, OpException;
    public PerfValue getRecursive(Server server, String name) throws RemoteException, OpException;
    public PerfValue query(Server server, String name) throws RemoteException, OpException;
    public PerfValue queryRecursive(Server server, String name) throws RemoteException, OpException;
    public PerfValue getRoots(Server server) throws RemoteException, OpException;
    public PerfValue get() throws RemoteException, OpException;
    public PerfValue getRecursive() throws RemoteException, OpException;
    public PerfValue queryRecursive() throws RemoteException, OpException;
}
