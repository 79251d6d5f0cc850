package com.ibm.ejs.sm.beans;

import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.perf.epm.Epm;
import com.ibm.ejs.perf.value.PerfValueGroup;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.exception.OpException;

import java.rmi.RemoteException;
import java.util.Vector;

import javax.ejb.RemoveException;
import javax.rmi.PortableRemoteObject;

/**
 * A session of the performance data service, answering from this server's
 * Epm. It remembers the names added, whose data get(), getRecursive() and
 * queryRecursive() return, each with its whole subtree.
 */
public class EpmServiceImpl extends RepositoryEntryImpl implements EpmService
{
    private static final TraceComponent tc = Tr.register(EpmServiceImpl.class);

    // the names this session added
    private Vector names = new Vector();

    EpmServiceImpl(RepositoryHomeImpl home) throws RemoteException
    {
        super(home, "EpmService", null, null);
    }

    public void remove() throws RemoteException, RemoveException
    {
        PortableRemoteObject.unexportObject(this);
    }

    public String getEpmGroup(Server server) throws RemoteException, OpException
    {
        return home.getEpmGroup(server);
    }

    // every repository object of the node is on its one server
    public Server getROServer(RepositoryObject ro) throws RemoteException, OpException
    {
        return (Server) home.server;
    }

    // a group of the given name
    private static PerfValueGroup group(String name)
    {
        PerfValueGroup g = new PerfValueGroup();
        g.setName(name);
        return g;
    }

    // v in the group of the server's data
    private PerfValue wrap(Server server, PerfValue v) throws RemoteException, OpException
    {
        PerfValueGroup g = group(getEpmGroup(server));
        g.add(v);
        return g;
    }

    private static String check(String name) throws OpException
    {
        if (Epm.getInfo(name) == null) {
            throw new OpException("No performance data named " + name);
        }
        return name;
    }

    public synchronized PerfValue add(Server server, String name) throws RemoteException, OpException
    {
        Tr.entry(tc, "add", name);
        PerfValue res = wrap(server, Epm.recursiveQuery(check(name)));
        if (!names.contains(name)) {
            names.addElement(name);
        }
        Tr.exit(tc, "add");
        return res;
    }

    public synchronized PerfValue remove(Server server, String name) throws RemoteException, OpException
    {
        Tr.entry(tc, "remove", name);
        names.removeElement(name);
        Tr.exit(tc, "remove");
        return wrap(server, Epm.query(check(name)));
    }

    public PerfValue get(Server server, String name) throws RemoteException, OpException
    {
        return wrap(server, Epm.getValue(check(name)));
    }

    public PerfValue getRecursive(Server server, String name) throws RemoteException, OpException
    {
        return wrap(server, Epm.getRecursiveValue(check(name)));
    }

    public PerfValue query(Server server, String name) throws RemoteException, OpException
    {
        return wrap(server, Epm.query(check(name)));
    }

    public PerfValue queryRecursive(Server server, String name) throws RemoteException, OpException
    {
        return wrap(server, Epm.recursiveQuery(check(name)));
    }

    public PerfValue getRoots(Server server) throws RemoteException, OpException
    {
        getEpmGroup(server);
        return Epm.getRoots();
    }

    /**
     * The group "allServers" holding the server's group of the added names'
     * values, or queries, with their subtrees; names removed from Epm since
     * are left out.
     */
    private synchronized PerfValue all(boolean values)
    {
        PerfValueGroup s = group(home.epmGroup());
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            if (Epm.getInfo(name) != null) {
                s.add(values ? Epm.getRecursiveValue(name) : Epm.recursiveQuery(name));
            }
        }
        PerfValueGroup res = group("allServers");
        res.add(s);
        return res;
    }

    public PerfValue get() throws RemoteException, OpException
    {
        return all(true);
    }

    public PerfValue getRecursive() throws RemoteException, OpException
    {
        return all(true);
    }

    public PerfValue queryRecursive() throws RemoteException, OpException
    {
        return all(false);
    }
}
