/*
 * Runs the example scenario against a started server and prints each result. It drives a stateful
 * counter through passivation and removal, then the bean-managed account and container-managed
 * product entities, then client-demarcated transactions. Homes come from JNDI through context.
 * Table contents are read straight from H2 with AccountBean.sql, so each printed row list shows
 * the database as the server left it.
 */
package example;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.transaction.UserTransaction;

/**
 * Calls the example beans of a started server over IIOP, finding their
 * homes through JNDI. Argument: the server's bootstrap port (9100).
 */
public class Client {
    static void show(String step, Object value) {
        System.out.println(step + ": " + value);
    }

    /**
     * Each call opens its own connection with the bean's URL, and AccountBean.sql closes it
     * afterwards.
     */
    static Object sql(String sql, Object[] args) throws Exception {
        return AccountBean.sql(DriverManager.getConnection(AccountBean.URL, "sa", ""), sql, args);
    }

    static Object rows(String table) throws Exception {
        // Builds id=value strings, such as a1=100. ACCOUNT reads BALANCE, and any other table
        // reads QTY.
        return sql("SELECT ID || '=' || " + (table.equals("ACCOUNT") ? "BALANCE" : "QTY")
                   + " FROM " + table + " ORDER BY ID", new Object[0]);
    }

    static Object home(Context ctx, String name, Class type) throws Exception {
        // narrow turns the IIOP reference from the lookup into a stub of the home interface.
        return PortableRemoteObject.narrow(ctx.lookup(name), type);
    }

    // the root context of the server whose bootstrap port is args[0], through an ORB
    // with the properties p besides those every example client sets
    static Context context(String[] args, Properties p) throws Exception {
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "localhost");
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.ibm.ejs.ns.jndi.CNInitialContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://localhost:" + (args.length > 0 ? args[0] : "9100"));
        env.put("java.naming.corba.orb", org.omg.CORBA.ORB.init(new String[0], p));
        return new InitialContext(env);
    }

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        // the client's transactions go with its calls to the server
        p.put("org.omg.PortableInterceptor.ORBInitializerClass.com.ibm.ejs.jts.jts.TransactionInterceptor", "");
        Context ctx = context(args, p);

        // stateful session bean: the small cache passivates it while idle
        CounterHome counters = (CounterHome) home(ctx, "CounterHome", CounterHome.class);
        // The counter starts at 10, so add(5) prints 15, and the later add(1) prints 16 if the
        // passivated state came back.
        Counter c = counters.create(10);
        show("counter add 5 (NotSupported)", c.add(5));
        // The pause leaves the idle bean time to be passivated, and the .ser files in target are
        // then counted. list returns null if target is missing.
        Thread.sleep(1000);
        String[] files = new File("target").list();
        int n = 0;
        for (int i = 0; i < files.length; i++)
            if (files[i].endsWith(".ser"))
                n++;
        show("passivated files in target", n);
        show("counter add 1 after activation", c.add(1));
        c.remove();
        try {
            // A call on a removed bean is expected to fail with a RemoteException, whose class
            // name is printed.
            c.add(1);
        } catch (RemoteException ex) {
            show("counter after remove", ex.getClass().getName());
        }

        // bean-managed entity, on empty tables
        sql("DELETE FROM ACCOUNT", new Object[0]);
        // ACCOUNT was emptied on the line before, and PRODUCT is emptied here, so the creates
        // below do not collide with rows from an earlier run.
        sql("DELETE FROM PRODUCT", new Object[0]);
        AccountHome accounts = (AccountHome) home(ctx, "AccountHome", AccountHome.class);
        Account a1 = accounts.create("a1", 100);
        accounts.create("a2", 50);
        show("created accounts", rows("ACCOUNT"));
        show("find a1, balance (Supports)", accounts.findByPrimaryKey("a1").getBalance());
        n = 0;
        // With a1 at 100 and a2 at 50, a minimum of 60 counts 1 account.
        for (Enumeration e = accounts.findByMinBalance(60); e.hasMoreElements(); e.nextElement())
            n++;
        show("accounts with balance >= 60", n);
        a1.deposit(25);
        show("deposit 25 (Required)", rows("ACCOUNT"));
        try {
            // A negative deposit raises a system exception, so the following row list should still
            // show a1=125 from the deposit of 25.
            a1.deposit(-10);
        } catch (RemoteException ex) {
            show("system exception rolled back", rows("ACCOUNT") + " " + ex.getClass().getName());
        }
        a1.remove();
        accounts.findByPrimaryKey("a2").remove();
        show("removed accounts", rows("ACCOUNT"));

        // container-managed entity
        ProductHome products = (ProductHome) home(ctx, "ProductHome", ProductHome.class);
        Product p1 = products.create("p1", 3);
        show("created product", rows("PRODUCT"));
        p1.setQty(7);
        show("setQty 7 (RequiresNew)", rows("PRODUCT"));
        // getQty is Mandatory, so without a transaction the call fails, and the RemoteException's
        // detail holds the container's cause.
        try {
            products.findByPrimaryKey("p1").getQty();
        } catch (RemoteException ex) {
            show("getQty (Mandatory) with no transaction", ex.detail);
        }

        // client transactions: a create of each entity, a deposit and a Mandatory call
        UserTransaction ut = (UserTransaction) ctx.lookup("UserTransaction");
        ut.begin();
        Account a3 = accounts.create("a3", 10);
        a3.deposit(5);
        Product p2 = products.create("p2", 5);
        // Inside the client transaction the Mandatory getQty succeeds and prints 5.
        show("getQty (Mandatory) in a client transaction", p2.getQty());
        ut.commit();
        // After the commit, ACCOUNT holds a3=15 and PRODUCT holds p1=7 and p2=5.
        show("client transaction committed", rows("ACCOUNT") + " " + rows("PRODUCT"));
        ut.begin();
        a3.deposit(100);
        products.create("p3", 1);
        ut.rollback();
        // The rollback undoes both the deposit of 100 and the creation of p3, so both lists are
        // unchanged.
        show("client transaction rolled back", rows("ACCOUNT") + " " + rows("PRODUCT"));
        a3.remove();
        p2.remove();
        p1.remove();
        show("removed product", rows("PRODUCT"));
        // System.exit ends the JVM without waiting for any other threads still running.
        System.exit(0);
    }
}
