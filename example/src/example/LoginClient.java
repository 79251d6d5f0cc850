package example;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * Calls the counter bean of a server started with security on, logged in as
 * the ORB properties com.ibm.CORBA.loginUserid and loginPassword say (as
 * system properties). Argument: the server's bootstrap port (9100).
 */
public class LoginClient {
    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "localhost");
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.ibm.ejs.ns.jndi.CNInitialContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://localhost:" + (args.length > 0 ? args[0] : "9100"));
        env.put("java.naming.corba.orb", org.omg.CORBA.ORB.init(new String[0], p));
        Context ctx = new InitialContext(env);
        CounterHome home = (CounterHome) PortableRemoteObject.narrow(ctx.lookup("CounterHome"), CounterHome.class);
        Counter c = home.create(10);
        System.out.println("create (open to everyone): done");
        try {
            System.out.println("add 5 (group counters only): " + c.add(5));
        } catch (RemoteException ex) {
            System.out.println("add 5 (group counters only): " + ex.getMessage());
        }
        c.remove();
        System.exit(0);
    }
}
