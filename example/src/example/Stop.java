package example;

import com.ibm.ejs.sm.server.ServerUtil;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * Stops a started server through the admin object it exports under its
 * name. Arguments: the server's bootstrap port (9100) and its name
 * (IBMCosNamingService).
 */
public class Stop {
    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "localhost");
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.ibm.ejs.ns.jndi.CNInitialContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://localhost:" + (args.length > 0 ? args[0] : "9100"));
        env.put("java.naming.corba.orb", org.omg.CORBA.ORB.init(new String[0], p));
        Object o = new InitialContext(env).lookup(args.length > 1 ? args[1] : "IBMCosNamingService");
        ServerUtil server = (ServerUtil) PortableRemoteObject.narrow(o, ServerUtil.class);
        System.out.println("stopping the server with uuid " + server.getUuid());
        server.shutdown(0);
        System.exit(0);
    }
}
