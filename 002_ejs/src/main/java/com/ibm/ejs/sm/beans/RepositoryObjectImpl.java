/*
 * Caches repository homes by unqualified name: the first call for a name looks it up in JNDI under
 * the server's qualified form and narrows it to EJBHome.
 */
package com.ibm.ejs.sm.beans;

import com.ibm.ejs.sm.server.ManagedServer;

import java.util.Hashtable;

import javax.ejb.EJBHome;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Finds the homes of the repository objects in the name space, once each.
 */
public class RepositoryObjectImpl
{
    private static Hashtable homes = new Hashtable();

    public static EJBHome getHome(String homeName) throws NamingException
    {
        EJBHome home = (EJBHome) homes.get(homeName);
        if (home == null) {
            // If lookup throws, nothing is stored, so the next call tries again.
            Object o = new InitialContext().lookup(ManagedServer.getInstance().qualifyRepositoryHomeName(homeName));
            home = (EJBHome) PortableRemoteObject.narrow(o, EJBHome.class);
            homes.put(homeName, home);
        }
        return home;
    }
}
