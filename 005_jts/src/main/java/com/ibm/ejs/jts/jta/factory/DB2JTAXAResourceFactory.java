/*
 * Makes an XAResource by loading the DB2 XA data source class by name, setting its database
 * through reflection and opening an XAConnection with the info's user and password. Each
 * connection is remembered against the resource it produced, so destroyXAResource can close it.
 * Subclasses change only the data source class.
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

/**
 * Builds XAResources from a DB2 XA data source named by database.  The
 * driver is loaded by name, so this class loads without it.
 */
public class DB2JTAXAResourceFactory extends JTAXAResourceFactory
{
    private static final TraceComponent tc = Tr.register(DB2JTAXAResourceFactory.class);

    /** Maps each XAResource to the XAConnection it was obtained from. */
    private static Hashtable xaResConnection = new Hashtable();

    /**
     * The driver's XA data source class.
     */
    String dataSourceClassName()
    {
        return "COM.ibm.db2.jdbc.DB2XADataSource";
    }

    public XAResource getXAResource(XAResourceInfo resourceInfo) throws XAResourceNotAvailableException
    {
        Tr.entry(tc, "getXAResource", resourceInfo);
        // The cast is outside the try, so info of another kind fails with ClassCastException, not
        // XAResourceNotAvailableException.
        DB2JTAXAResourceInfo info = (DB2JTAXAResourceInfo) resourceInfo;
        XAConnection xacon = null;
        XAResource answer;
        try {
            Class xdsClass = Class.forName(dataSourceClassName());
            Object xds = xdsClass.newInstance();
            Method setDatabaseName = xdsClass.getMethod("setDatabaseName", new Class[] { String.class });
            // setDatabaseName is found by reflection because the class is known only at run time;
            // newInstance needs a public no-argument constructor.
            setDatabaseName.invoke(xds, new Object[] { info.getDbName() });
            xacon = ((XADataSource) xds).getXAConnection(info.getUsername(), info.getPassword());
            answer = xacon.getXAResource();
        } catch (Exception ex) {
            Tr.debug(tc, "Exception: ", ex);
            // A connection opened before the failure is closed, and a failure to close it is only
            // traced, so the original exception is the one thrown.
            if (xacon != null) {
                try {
                    xacon.close();
                } catch (SQLException sqle) {
                    Tr.debug(tc, "Exception while closing XAConnection: ", sqle);
                }
            }
            Tr.exit(tc, "getXAResource");
            throw new XAResourceNotAvailableException(ex);
        }
        // Recorded only on success, in a static table that every factory instance shares.
        xaResConnection.put(answer, xacon);
        Tr.exit(tc, "getXAResource");
        return answer;
    }

    public void destroyXAResource(XAResource res) throws DestroyXAResourceException
    {
        Tr.entry(tc, "destroyXAResource");
        XAConnection xacon = (XAConnection) xaResConnection.get(res);
        if (xacon == null) {
            Tr.exit(tc, "destroyXAResource: already closed");
            return;
        }
        try {
            xacon.close();
            // Removed only after close succeeds, so after a failed close a second call tries
            // again; a resource not in the table counts as already closed.
            xaResConnection.remove(res);
        } catch (SQLException sqle) {
            Tr.warning(tc, "Encountered an error while closing XAConnection: {0} {1}", new Object[] { xacon, sqle });
            throw new DestroyXAResourceException(sqle);
        }
        Tr.exit(tc, "destroyXAResource");
    }
}
