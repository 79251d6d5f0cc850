/*
 * Serves a fixed, in-memory repository for one node. The constructor builds the node, the server
 * type and the single server, placing the server inside the node. bind exports one instance under
 * four home names. Each finder compares its argument with the fixed value, then returns that entry
 * or throws ObjectNotFoundException. Sessions made by create ask getEpmGroup for the node/server
 * group that wraps their performance data. Only sessions can be created, and nothing can be
 * removed.
 */
package com.ibm.ejs.sm.beans;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.exception.OpException;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBMetaData;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * The repository of a single node: the node, its one EJB server and that
 * server's type, and the performance data service of the server. One
 * object serves as each of their homes.
 */
public class RepositoryHomeImpl extends PortableRemoteObject
    implements EpmServiceHome, NodeHome, TypeHome, EJBServerHome
{
    private static final TraceComponent tc = Tr.register(RepositoryHomeImpl.class);

    // the node's one EJB server
    static final String SERVER_TYPE = "com.ibm.ejs.sm.beans.EJBServerBean";
    static final String SERVER_NAME = "server1";
    /**
     * The only primary key that findByPrimaryKey and getEpmGroup accept; any other key, null
     * included, is rejected.
     */
    static final Long SERVER_KEY = new Long(1);

    RepositoryEntryImpl node;
    RepositoryEntryImpl serverType;
    RepositoryEntryImpl server;

    public RepositoryHomeImpl(String nodeName) throws RemoteException
    {
        node = new RepositoryEntryImpl.NodeImpl(this, nodeName);
        serverType = new RepositoryEntryImpl.TypeImpl(this, SERVER_TYPE);
        server = new RepositoryEntryImpl.ServerImpl(this, SERVER_NAME, SERVER_KEY, serverType);
        node.contained.addElement(server);
    }

    /**
     * Binds the repository homes of this node in ctx under their qualified
     * names: EpmServiceHome, NodeHome, TypeHome and EJBServerHome.
     */
    public static void bind(Context ctx) throws RemoteException, NamingException
    {
        // With no name given, this is the local host name cut at its first dot; for example, host
        // a.b gives node a.
        String nodeName = Attributes.defaultNodeName(null, true);
        Tr.entry(tc, "bind", nodeName);
        RepositoryHomeImpl home = new RepositoryHomeImpl(nodeName);
        String[] homes = { "EpmServiceHome", "NodeHome", "TypeHome", "EJBServerHome" };
        for (int i = 0; i < homes.length; i++) {
            // qualifyRepositoryHomeName returns the home name unchanged, so the same object is
            // bound under each of the four plain names.
            ctx.rebind(Attributes.qualifyRepositoryHomeName(nodeName, homes[i]), home);
        }
        // Comes after the rebinds, because connect takes the ORB from the bound home and hands it
        // to the three entries.
        RepositoryEntryImpl.connect(home, new RepositoryEntryImpl[] { home.node, home.serverType, home.server });
        Tr.exit(tc, "bind");
    }

    // the group that holds a server's performance data: <node>/<server>
    String getEpmGroup(Server s) throws RemoteException, OpException
    {
        // Only the single server's key, 1, passes; a server whose key differs gets OpException.
        if (!SERVER_KEY.equals(s.getPrimaryKey())) {
            throw new OpException("Unknown server " + s.getPrimaryKey());
        }
        return epmGroup();
    }

    String epmGroup()
    {
        // For node alpha this gives "alpha/server1".
        return node.name + "/" + server.name;
    }

    public EpmService create() throws CreateException, RemoteException
    {
        // Each call gives a new session with its own empty list of added names.
        return new EpmServiceImpl(this);
    }

    public Node findByName(String name, boolean fromCache) throws RemoteException, FinderException
    {
        // Exact, case-sensitive match against the one node name; fromCache is not used.
        if (!node.name.equals(name)) {
            throw new ObjectNotFoundException("No node " + name);
        }
        return (Node) node;
    }

    public Type findByImplClass(String implClass, boolean fromCache) throws RemoteException, FinderException
    {
        if (!SERVER_TYPE.equals(implClass)) {
            throw new ObjectNotFoundException("No type " + implClass);
        }
        return (Type) serverType;
    }

    public Server findByPrimaryKey(Long key) throws RemoteException, FinderException
    {
        if (!SERVER_KEY.equals(key)) {
            throw new ObjectNotFoundException("No server " + key);
        }
        return (Server) server;
    }

    public EJBMetaData getEJBMetaData() throws RemoteException
    {
        return null;
    }

    public HomeHandle getHomeHandle() throws RemoteException
    {
        return null;
    }

    public void remove(Handle handle) throws RemoteException, RemoveException
    {
        throw new RemoveException("Repository objects cannot be removed");
    }

    public void remove(Object primaryKey) throws RemoteException, RemoveException
    {
        throw new RemoveException("Repository objects cannot be removed");
    }
}
