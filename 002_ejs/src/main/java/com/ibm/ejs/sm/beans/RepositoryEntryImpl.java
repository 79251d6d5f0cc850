package com.ibm.ejs.sm.beans;

import com.ibm.ejs.sm.exception.OpException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Util;

/**
 * An object of the single node repository, exported over IIOP: its name,
 * primary key, type and the objects it contains.
 */
public class RepositoryEntryImpl extends PortableRemoteObject implements EJBObject
{
    protected RepositoryHomeImpl home;
    String name;
    Object key;
    RepositoryEntryImpl type;
    Vector contained = new Vector();

    RepositoryEntryImpl(RepositoryHomeImpl home, String name, Object key, RepositoryEntryImpl type)
        throws RemoteException
    {
        this.home = home;
        this.name = name;
        this.key = key;
        this.type = type;
    }

    public EJBHome getEJBHome() throws RemoteException
    {
        return home;
    }

    public Object getPrimaryKey() throws RemoteException
    {
        return key;
    }

    public void remove() throws RemoteException, RemoveException
    {
        throw new RemoveException(name + " cannot be removed");
    }

    public Handle getHandle() throws RemoteException
    {
        return null;
    }

    public boolean isIdentical(EJBObject obj) throws RemoteException
    {
        return key != null && key.equals(obj.getPrimaryKey());
    }

    // the contained object of the given type and name
    public EJBObject lookupContainedObject(Type type, String name) throws RemoteException, OpException
    {
        Object typeKey = type.getPrimaryKey();
        for (int i = 0; i < contained.size(); i++) {
            RepositoryEntryImpl e = (RepositoryEntryImpl) contained.elementAt(i);
            if (e.name.equals(name) && e.type.key.equals(typeKey)) {
                return e;
            }
        }
        throw new OpException("No " + typeKey + " named " + name + " in " + this.name);
    }

    // connect the entries to the ORB of the bound home that holds them, so
    // that the server's stop unexports them with the ORB's other servants
    static void connect(Remote home, RepositoryEntryImpl[] entries)
    {
        for (int i = 0; i < entries.length; i++) {
            Util.getTie(entries[i]).orb(Util.getTie(home).orb());
        }
    }

    // the repository keeps no attributes of its own
    public Attributes getAttributes(Attributes attrs) throws RemoteException, OpException
    {
        return attrs;
    }

    public static class NodeImpl extends RepositoryEntryImpl implements Node
    {
        NodeImpl(RepositoryHomeImpl home, String name) throws RemoteException
        {
            super(home, name, name, null);
        }
    }

    public static class TypeImpl extends RepositoryEntryImpl implements Type
    {
        TypeImpl(RepositoryHomeImpl home, String implClass) throws RemoteException
        {
            super(home, implClass, implClass, null);
        }
    }

    public static class ServerImpl extends RepositoryEntryImpl implements Server
    {
        ServerImpl(RepositoryHomeImpl home, String name, Long key, RepositoryEntryImpl type) throws RemoteException
        {
            super(home, name, key, type);
        }
    }
}
