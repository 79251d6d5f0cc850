/*
 * Makes sure a JDBC driver is loaded before handing out a connection pool, then hands pool
 * creation to the base class. The database URL for the qualified name is matched by prefix against
 * a static table of driver class names. Each matched class is recorded as loaded in a shared table
 * only after it is instantiated without error, and that table is guarded by a class-level lock.
 * Loading failures are only traced, so pool creation still goes ahead. A private helper can also
 * deregister every driver from DriverManager.
 */
package com.ibm.ejs.dbm.jdbcext;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

public class ConnectionManager extends _ConnMgrBaseImpl
{  
    /** WebSphere RAS tracing variable */
    private static final TraceComponent tc = Tr.register(ConnectionManager.class);

    private static boolean driverManagerFlushed =  false;

    public static ConnectionPool getConnectionPool(String qualifiedName,
                                                   String user,
                                                   String passwd,
                                                   PoolSpec poolSpec) throws SQLException
    {
        // Loading happens before delegation so the driver can register with DriverManager ahead of
        // any connection request; a URL with no matching prefix only produces a trace.
        loadDriverForURL(_ConnMgrBaseImpl.getDbUrl(qualifiedName));

        return _ConnMgrBaseImpl.getConnectionPool
            (qualifiedName, user, passwd, poolSpec);
    }

    // -----------------------------------------------------------------------
    // List of drivers that have been loaded
    //------------------------------------------------------------------------
    private static Hashtable loadedDrivers = new Hashtable(5);

    //----------------------------------------------------------------------------
    // synchronized method to load Database Driver
    //----------------------------------------------------------------------------
    private static synchronized void loadDriver(String driverToLoad) {
        // The check and the later put both run under the class lock, so two threads cannot both
        // instantiate the same class; only success is recorded, so a class that failed is tried
        // again on the next call.
        if (loadedDrivers.get(driverToLoad) == null) {
            try {
                Tr.event(tc, "Loading database driver: ", driverToLoad);
                // Instantiating runs the class's static initialization, which by JDBC convention
                // registers the driver with DriverManager; the instance itself is not kept.
                Driver drv = (Driver) Class.forName(driverToLoad).newInstance();
                 
                // if no exception is thrown in Class.forName().newInstance(),
                // the driver is considered loaded
                       
                listKnownDriver();
                loadedDrivers.put(driverToLoad, "loaded");               
            } catch (Exception ex) {
                // Any failure, including a missing class, is only traced and not rethrown, so the
                // caller carries on without that driver.
                Tr.event(tc, "Unable to load driver, ", driverToLoad);
            }          
        } else {
             Tr.event(tc, "Database driver already loaded: ", driverToLoad);
        } 
    }

    private static void listKnownDriver()
    {
        Driver nextDriver = null;

        Tr.entry(tc, "listKnownDriver");

        // The drivers are listed for tracing only; nothing is changed.
        Enumeration e = DriverManager.getDrivers();
        if (e != null) {
            while (e.hasMoreElements()) {

                nextDriver = (Driver) e.nextElement();

                Tr.event(tc, "driver: ", nextDriver);
            }
        }

        Tr.exit(tc, "listKnownDriver");
    }

    private static void flushDriverMgr() 
    {
        Driver nextDriver = null;
              
        Tr.entry(tc, "flushDriverMgr");

        Enumeration e = DriverManager.getDrivers();
        if (e != null) {
            while (e.hasMoreElements()) {
           
                nextDriver = (Driver) e.nextElement();

                try {
                     // A deregistration failure is logged as a warning and the loop moves on to
                     // the next driver.
                     DriverManager.deregisterDriver(nextDriver);
                } catch (SQLException sqlEx) {
                     Tr.warning(tc, "Failed to unregister a driver: {0}",
                                new Object[] {nextDriver});
                }
                Tr.event(tc, " DriverMgr unregister driver:", nextDriver );              
            }
        }

        Tr.exit(tc, "flushDriverMgr");   
    }
  
    // Hash table used as map used for performing a driver-className lookup
    // based on a database URL as specified.
    private static final Hashtable  driverMap      = new Hashtable();

    /**
     * Static block used to initialize the URL -> Driver map.
     */
    static {

        driverMap.put( "txjdbc:odbc",        "com.ibm.ejs.jts.txjdbc.odbc.TxJdbcOdbcDriver" );
        driverMap.put( "jdbc:odbc",          "sun.jdbc.odbc.JdbcOdbcDriver" );
        // DB2 maps to several candidate class names; each one is tried, and any that cannot be
        // loaded fails quietly in loadDriver.
        driverMap.put( "jdbc:db2",           new String[]{"COM.ibm.db2.jdbc.app.DB2Driver",
                                                          "com.ibm.db2.jdbc.app.DB2Driver",
                                                          "COM.ibm.db2.jdbc.net.DB2Driver"});
        driverMap.put( "jdbc:as400",         "com.ibm.as400.access.AS400JDBCDriver" );
        driverMap.put( "jdbc:domino",        "lotus.jdbc.domino.DominoDriver" );
        driverMap.put( "jdbc:oracle:thin",   "oracle.jdbc.driver.OracleDriver" );
        driverMap.put( "jdbc:oracle:oci8",   "oracle.jdbc.driver.OracleDriver" );
        driverMap.put( "jdbc:oracle:oci7",   "oracle.jdbc.driver.OracleDriver" );
        driverMap.put( "jdbc:sybase",        "com.sybase.jdbc.SybDriver" );
        driverMap.put( "jdbc:idb",           "jdbc.idbDriver" );
    }
 
    /**
     * Loads the JDBC driver associated with the specified URL.
     */
    protected static void loadDriverForURL( String url ) {
        String prefix = null;
        Tr.event(tc, "Load DB driver for url: ", url);

        // Hashtable key order is not defined, so if two prefixes matched one URL the one tried
        // would be arbitrary; the current prefixes cannot both match the same URL.
        Enumeration e = driverMap.keys();

        while ( e.hasMoreElements() ) {
            Object driverClass = null;
            prefix = (String) e.nextElement();

            // Example: "jdbc:db2:sample" starts with "jdbc:db2", so all three DB2 class names are
            // loaded and the method returns without checking further prefixes.
            if ( url.startsWith( prefix ) ) {
                driverClass = driverMap.get( prefix );

                // A value is either one class name or an array of names, so its runtime type picks
                // the branch.
                if ( driverClass.getClass().isArray() ) {
                    String[] ary = (String[]) driverClass;

                    for (int i = 0; i < ary.length; i++) {
                        loadDriver(ary[i]);
                    }
                }
                else {
                    String driverToLoad = (String) driverClass;
                    loadDriver(driverToLoad);
                }

                return;
            }
        }

        // Reached only when no prefix matches; this is traced unconditionally but nothing is
        // thrown.
        Tr.uncondEvent(tc, "Failed to load the specified database driver: ", url);
    }
}
