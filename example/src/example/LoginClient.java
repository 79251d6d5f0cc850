package example;

import java.rmi.RemoteException;
import java.util.Properties;

/**
 * Calls the counter bean of a server started with security on, logged in as
 * the ORB properties com.ibm.CORBA.loginUserid and loginPassword say (as
 * system properties). Argument: the server's bootstrap port (9100).
 */
public class LoginClient {
    public static void main(String[] args) throws Exception {
        CounterHome home = (CounterHome) Client.home(Client.context(args, new Properties()), "CounterHome", CounterHome.class);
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
