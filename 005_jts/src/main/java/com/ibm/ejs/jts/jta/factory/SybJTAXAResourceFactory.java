/*
 * Builds a Sybase XA data source by reflection, configures it from the resource info, opens an XA
 * connection and hands back its XAResource. The connection is kept in a static table keyed by that
 * resource so that destroyXAResource can later close it. getXAResource must come before
 * destroyXAResource for a given resource. Destroying a resource that is not in the table returns
 * without doing anything.
 */
package com.ibm.ejs.jts.jta.factory;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAResource;

public class SybJTAXAResourceFactory extends JTAXAResourceFactory {

	// Map between the XAResource and the XAConnection used for getting the connection.
    private static Hashtable xaResConnection =
        new Hashtable();

    // Attribute to hold Tr class information.
    private static TraceComponent tc = Tr.register(SybJTAXAResourceFactory.class);

    public XAResource getXAResource(XAResourceInfo jtaResInfo)
	throws XAResourceNotAvailableException {

	Object xads;
	XAConnection xac = null;
	XAResource xares;
    Connection ac = null;
    Class xads_class;

	Tr.entry(tc, "getXAResource");

	// The cast sits outside both try blocks, so a different info type fails with a
	// ClassCastException rather than XAResourceNotAvailableException.
	SybJTAXAResourceInfo sybXAInfo = (SybJTAXAResourceInfo) jtaResInfo;

    Tr.debug(tc,"SYBASE JTA Driver: ", sybXAInfo);

	try {

	    // The driver class is loaded by name at run time. Any failure to load it, instantiate it
	    // or call its setters is wrapped in XAResourceNotAvailableException below.
	    xads_class = Class.forName("com.sybase.jdbc2.jdbc.SybXADataSource");

	    xads = xads_class.newInstance();

	    Class[] paramTypes = new Class[1];
	    paramTypes[0] = String.class;
	    
	    Class[] intParamTypes = new Class[1];
	    // Integer.TYPE is the primitive int class, so getMethod finds setPortNumber(int) rather
	    // than a method taking Integer.
	    intParamTypes[0] = Integer.TYPE;

	    Method setDatabaseName = xads_class.getMethod("setDatabaseName", paramTypes);
	    Method setServerName = xads_class.getMethod("setServerName", paramTypes);
	    Method setPortNumber = xads_class.getMethod("setPortNumber", intParamTypes);

	    setDatabaseName.invoke(xads, new Object[] { sybXAInfo.getDbname() });
	    setServerName.invoke(xads, new Object[] { sybXAInfo.getServerName() });
	    // The boxed port is unwrapped back to int by Method.invoke.
	    setPortNumber.invoke(xads, new Object[] { new Integer(sybXAInfo.getPortNumber()) });

	    ac = null;
	    xads_class = null;

	}
	catch(Exception ec) {
	    Tr.debug(tc, "Exception: ", ec);
	    throw new XAResourceNotAvailableException(ec);
	}

	try {
		xac = ((XADataSource) xads).getXAConnection(sybXAInfo.getUsername(),
				   sybXAInfo.getPassword());

	    xares = xac.getXAResource();
	}
	catch (SQLException e) {

	    Tr.warning(tc, "Encountered an error while creating XA connection and XA resource {0}", 
	    		    new Object[]{e});

	    // xac is still null if getXAConnection itself failed. It is closed only when the
	    // connection was obtained but getXAResource failed. A close error is only traced, so the
	    // original SQLException is the one reported.
	    if (xac != null) {
		try {
		    xac.close();
		} catch (SQLException closeError) {
		    Tr.debug(tc, "Exception: ", closeError);
		}
	    }

	    Tr.exit(tc, "getXAConnectionWrapper");

	    throw new XAResourceNotAvailableException(e);
	}

	// Recorded so that destroyXAResource can find and close the connection behind this resource.
	xaResConnection.put(xares, xac);

	Tr.exit(tc, "getXAResource");

	return xares;
    }


    public void destroyXAResource(XAResource xares)
	throws DestroyXAResourceException {

	Tr.entry(tc, "destroyXAResource");

	// Get the xacon we made.
	XAConnection xacon = (XAConnection) xaResConnection.get(xares);

	// Make sure the xacon isn't already closed.
	if (null == xacon) {
	    Tr.event(tc, "xacon has already been closed.");
	    return;
	}

	try {

	    xacon.close();
	    // Removed only once close succeeds. If close throws, the entry stays, so a later destroy
	    // call tries again.
	    xaResConnection.remove(xares);

	}
	catch (SQLException e) {

	    Tr.warning(tc, "Encountered an error while closing XAConnection: {0} {1}", 
	    		    new Object[]{xacon, e});

	    throw new DestroyXAResourceException(e);
	}

	Tr.exit(tc, "destroyXAResource");
    }
}
