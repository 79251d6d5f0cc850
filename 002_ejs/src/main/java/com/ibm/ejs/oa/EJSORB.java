package com.ibm.ejs.oa;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Properties;

/**
 * Holds the server's ORB. The server start creates it once through init;
 * the naming and security services then find it here.
 */
public class EJSORB
{
    private static final TraceComponent tc = Tr.register(EJSORB.class);

    private static ORB orb = null;

    private EJSORB()
    {
    }

    /**
     * Creates the server's ORB from the given com.ibm.CORBA.* properties, e.g.
     * LocalHost, ListenerPort and BootstrapPort.
     */
    public static synchronized ORB init(Properties props)
    {
        Tr.entry(tc, "init", props);
        Properties p = (Properties) props.clone();
        p.put("org.omg.CORBA.ORBClass", ORB.class.getName());
        // incoming object keys reach the containers' object adapters
        p.put("com.ibm.CORBA.ObjectResolver", new EJSRootObjectAdapter());
        orb = (ORB) org.omg.CORBA.ORB.init(new String[0], p);
        Tr.exit(tc, "init", orb);
        return orb;
    }

    // The server's ORB, or null before init.
    public static ORB getORBInstance()
    {
        return orb;
    }

    // The port of the server's bootstrap service.
    public static int getBootstrapPort()
    {
        return orb.getBootstrapPort();
    }
}
