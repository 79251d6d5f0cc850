/*
 * Opens XA connections through OracleXADataSource, loaded by class name at run time and set up
 * with only the URL from an OraJTAXAResourceInfo. The user and password are passed when the
 * XAConnection is opened. Each resulting XAResource is stored with its connection in a static
 * table. destroyXAResource closes the connection recorded for a resource, so it acts only on
 * resources this factory handed out.
 */
package com.ibm.ejs.jts.jta.factory;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAResource;

public class OraJTAXAResourceFactory extends JTAXAResourceFactory {
    /** Maps each XAResource to the XAConnection it was obtained from. */
    private static Hashtable xaResConnection = new Hashtable();

    private static final TraceComponent tc = Tr.register(OraJTAXAResourceFactory.class);

    public XAResource getXAResource(XAResourceInfo resourceInfo) throws XAResourceNotAvailableException {
        Tr.entry(tc, "getXAResource");

        // Any other info type fails this cast with an uncaught ClassCastException.
        OraJTAXAResourceInfo info = (OraJTAXAResourceInfo) resourceInfo;
        Tr.debug(tc, "Oracle 8.1.6 JTA Driver: ", info);

        Object xds = null;

        Class xdsClass;
        try {
            xdsClass = Class.forName("oracle.jdbc.xa.client.OracleXADataSource");

            // A missing driver class or a failed instantiation ends here, wrapped in
            // XAResourceNotAvailableException.
            xds = xdsClass.newInstance();
        } catch (Exception ex) {
            Tr.debug(tc, "Exception: ", ex);
            throw new XAResourceNotAvailableException(ex);
        }

        Class[] oneString = { String.class };
        try {
            // A failed lookup or call of setURL stops the method before any connection is opened.
            Method setURLMethod = xdsClass.getMethod("setURL", oneString);
            setURLMethod.invoke(xds, info.getURL());
            xdsClass = null;
            setURLMethod = null;
        } catch (Exception ex) {
            Tr.debug(tc, "Exception: ", ex);

            throw new XAResourceNotAvailableException(ex);
        }

        XAConnection xacon = null;
        XAResource answer = null;

        try {
            xacon = ((XADataSource) xds).getXAConnection(info.getUsername(), info.getPassword());
            answer = xacon.getXAResource();

        } catch (SQLException sqle) {
            // xacon is null when getXAConnection threw, so only a connection opened before
            // getXAResource failed is closed. A close error is only traced, so the original
            // SQLException is the one thrown.
            if (xacon != null) {
                try {
                    xacon.close();
                } catch (SQLException closeEx) {
                    Tr.debug(tc, "Exception: ", closeEx);
                }
            }
            Tr.warning(tc, "Encountered an error while creating XA connection and XA resource {0}", new Object[] { sqle });
            Tr.exit(tc, "getXAConnectionWrapper");
            throw new XAResourceNotAvailableException(sqle);
        }

        // Reached only on success, so failed calls leave no mapping.
        xaResConnection.put(answer, xacon);
        Tr.exit(tc, "getXAResource");
        return answer;
    }

    public void destroyXAResource(XAResource res) throws DestroyXAResourceException {

        Tr.entry(tc, "destroyXAResource");

        XAConnection xacon = (XAConnection) xaResConnection.get(res);
        // An unknown or already destroyed resource returns without error.
        if (xacon == null) {
            Tr.event(tc, "xacon has already been closed.");
            return;
        }

        // Close and remove this XA connection from resource to connection mapping table.
        try {
            xacon.close();
            // Removal follows a successful close; after a close error the mapping stays, which
            // allows another attempt.
            xaResConnection.remove(res);
        } catch (SQLException sqle) {
            Tr.warning(tc, "Encountered an error while closing XAConnection: {0} {1}", new Object[] { xacon, sqle });
            throw new DestroyXAResourceException(sqle);
        }

        Tr.exit(tc, "destroyXAResource");
    }
}
