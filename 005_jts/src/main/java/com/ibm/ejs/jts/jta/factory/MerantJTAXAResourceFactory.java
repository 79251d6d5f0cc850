/*
 * Opens XA connections through a SequeLink data source that is loaded by class name at run time
 * and configured from a MerantJTAXAResourceInfo. getXAResource creates and configures that data
 * source by reflection, opens an XAConnection with the info's credentials, and tags it with an OEM
 * id. It then records the resource-to-connection pair in a static table. destroyXAResource looks
 * up that pair to close the owning connection, so only resources from getXAResource can be closed
 * here.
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

public class MerantJTAXAResourceFactory extends JTAXAResourceFactory {
    /**
     * Shared by all instances; each XAResource handed out maps to the XAConnection that must be
     * closed with it. Hashtable synchronizes each put, get and remove.
     */
    private static Hashtable xaResConnection = new Hashtable();
    private static final TraceComponent tc = Tr.register(MerantJTAXAResourceFactory.class);

    public XAResource getXAResource(XAResourceInfo resourceInfo) throws XAResourceNotAvailableException {
        Tr.entry(tc, "getXAResource");

        // Any other info type fails this cast with a ClassCastException that is not caught here.
        MerantJTAXAResourceInfo info = (MerantJTAXAResourceInfo) resourceInfo;
        Tr.debug(tc, "Merant JTA Driver: ", info);

        Object xds = null;

        Class xdsClass;

        try {
            xdsClass = Class.forName("com.merant.sequelink.jdbcx.datasource.SequeLinkDataSource");
            // A missing class, or one that does not implement XADataSource, ends here and is
            // wrapped in XAResourceNotAvailableException.
            xds = (XADataSource) xdsClass.newInstance();

        } catch (Exception ex) {
            Tr.debug(tc, "Exception: ", ex);
            throw new XAResourceNotAvailableException(ex);
        }

        Class[] oneString = { String.class };
        // setPortNumber takes a primitive int, so it is looked up with Integer.TYPE and invoked
        // with a boxed Integer, which reflection unwraps.
        Class[] oneInt = { Integer.TYPE };
        try {
            Method setDatabaseName = xdsClass.getMethod("setDatabaseName", oneString);

            Method setServerName = xdsClass.getMethod("setServerName", oneString);

            Method setUserName = xdsClass.getMethod("setDBUser", oneString);

            Method setPassword = xdsClass.getMethod("setDBPassword", oneString);

            Method setPort = xdsClass.getMethod("setPortNumber", oneInt);

            setDatabaseName.invoke(xds, info.getDbName());

            setServerName.invoke(xds, info.getServerName());

            setUserName.invoke(xds, info.getUsername());

            setPassword.invoke(xds, info.getPassword());

            setPort.invoke(xds, new Integer(info.getPortNumber()));
            xdsClass = null;
            setDatabaseName = setServerName = setUserName = setPassword = setPort = null;
        } catch (Exception ex) {
            Tr.debug(tc, "Exception: ", ex);

            throw new XAResourceNotAvailableException(ex);
        }

        XAConnection xacon = null;
        XAResource answer = null;

        try {

            xacon = ((XADataSource) xds).getXAConnection(info.getUsername(), info.getPassword());
            // Set the OEM id on the connection through reflection
            Class xaconClass = xacon.getClass();
            // setOemId is not on the XAConnection interface, so it is found on the runtime class.
            // If it is missing, the generic catch closes the connection and wraps the error.
            Method setOemIdMethod = xaconClass.getMethod("setOemId", new Class[] { String.class });
            setOemIdMethod.invoke(xacon, new Object[] { "WebSphereDataDirectOemId" });

            answer = xacon.getXAResource();
        } catch (SQLException sqle) {
            Tr.warning(tc, "Error creating XA resource {0}", new Object[] { sqle });
            // xacon is still null if getXAConnection itself failed; closeXAConnection skips a null
            // connection.
            closeXAConnection(xacon);
            Tr.exit(tc, "getXAConnectionWrapper");
            throw new XAResourceNotAvailableException(sqle);
        } catch (Exception e) {
            closeXAConnection(xacon);
            throw new XAResourceNotAvailableException(e);
        }

        // Reached only on success, so a failed call leaves no entry behind.
        xaResConnection.put(answer, xacon);
        Tr.exit(tc, "getXAResource", answer);
        return answer;
    }

    public void destroyXAResource(XAResource res) throws DestroyXAResourceException {

        Tr.entry(tc, "destroyXAResource");

        XAConnection xacon = (XAConnection) xaResConnection.get(res);
        // A resource that came from elsewhere, or was already destroyed, finds no entry and
        // returns quietly.
        if (xacon == null) {
            Tr.event(tc, "xacon has already been closed.");
            return;
        }

        // Close and remove this XA connection from resource to connection mapping table.
        try {
            xacon.close();
            // Removed only after a successful close. If close throws, the entry stays so a later
            // call can try again.
            xaResConnection.remove(res);
        } catch (SQLException sqle) {
            Tr.warning(tc, "Error closing XAConnection: {0} {1}", new Object[] { xacon, sqle });
            throw new DestroyXAResourceException(sqle);
        }

        Tr.exit(tc, "destroyXAResource");
    }

    /**
     * Used for failure cleanup; a close error is traced and dropped so that the original exception
     * is the one thrown.
     */
    private static void closeXAConnection(XAConnection xacon) {
        if (xacon != null) {
            try {
                xacon.close();
            } catch (SQLException e) {
                Tr.debug(tc, "Exception: ", e);
            }
        }
    }
}
