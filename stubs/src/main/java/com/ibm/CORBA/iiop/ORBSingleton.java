// Stands in for the ORB's singleton, the ORB that ORB.init() with no arguments returns.
package com.ibm.CORBA.iiop;

import javax.rmi.CORBA.LatestORB;

/**
 * Turns references into strings and back through the process's most
 * recently initialised full ORB. Chosen with the system property
 * org.omg.CORBA.ORBSingletonClass.
 */
public class ORBSingleton extends com.sun.corba.ee.impl.orb.ORBSingleton
{
    public String object_to_string(org.omg.CORBA.Object obj)
    {
        return LatestORB.get().object_to_string(obj);
    }

    public org.omg.CORBA.Object string_to_object(String str)
    {
        return LatestORB.get().string_to_object(str);
    }
}
