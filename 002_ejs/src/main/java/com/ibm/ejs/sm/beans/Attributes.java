package com.ibm.ejs.sm.beans;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Attributes of repository objects, and the names the repository uses.
 */
public class Attributes implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The given node name, or else the name of this host (without its
     * domain when shortName is true).
     */
    public static String defaultNodeName(String name, boolean shortName)
    {
        if (name != null) return name;
        try {
            name = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            name = "localhost";
        }
        int dot = name.indexOf('.');
        return (shortName && dot > 0) ? name.substring(0, dot) : name;
    }

    /**
     * The name under which a repository home of the node is bound: the
     * repository of a single node binds its homes under their own names.
     */
    public static String qualifyRepositoryHomeName(String node, String home)
    {
        return home;
    }
}
