package example;

import com.ibm.ejs.sm.server.ServerUtil;

import java.util.Properties;

/**
 * Stops a started server through the admin object it exports under its
 * name. Arguments: the server's bootstrap port (9100) and its name
 * (IBMCosNamingService).
 */
public class Stop {
    public static void main(String[] args) throws Exception {
        ServerUtil server = (ServerUtil) Client.home(Client.context(args, new Properties()),
                                                     args.length > 1 ? args[1] : "IBMCosNamingService", ServerUtil.class);
        System.out.println("stopping the server with uuid " + server.getUuid());
        server.shutdown(0);
        System.exit(0);
    }
}
