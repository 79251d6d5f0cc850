/*
 * Maps a JTAXADataSource to vendor-specific XA support by the class name of its portability layer.
 * getXAResourceInfo reads connection details from the wrapped XADataSource through reflection and
 * builds the matching info object. getXAResourceFactoryClass picks the factory class for the same
 * layer names. Both methods recognise the same six layer names, and the two Merant layers share
 * one info type and one factory type. The base getXAResource and destroyXAResource only trace; the
 * Merant and Oracle factories override them to open and close real XA connections.
 */
package com.ibm.ejs.jts.jta.factory;

import com.ibm.ejs.cm.portability.JTAXADataSource;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.lang.reflect.Method;

import javax.sql.XADataSource;
import javax.transaction.xa.XAResource;

public abstract class JTAXAResourceFactory implements XAResourceFactory {
	private static final TraceComponent tc = Tr.register(JTAXAResourceFactory.class);
    public JTAXAResourceFactory(){

    }

	/**
	 * Always returns null here, so a usable resource comes only from a subclass that overrides
	 * this method.
	 */
	public XAResource getXAResource(XAResourceInfo resourceInfo) throws XAResourceNotAvailableException {
		Tr.entry(tc, "getXAResource");

		XAResource answer = null;

		Tr.exit(tc, "getXAResource");
		return answer;
	}

	/**
	 * Has no cleanup of its own and only records entry and exit.
	 */
	public void destroyXAResource(XAResource res) throws DestroyXAResourceException {
		Tr.entry(tc, "destroyXAResource");
		Tr.exit(tc, "destroyXAResource");
	}

	/**
	 * Builds the resource info for the driver behind the given data source.
	 * @return XAResourceInfo
	 */
	public static XAResourceInfo getXAResourceInfo(JTAXADataSource dataSource, String user, String password) {
		XAResourceInfo answer = null;
		Tr.entry(tc, "getXAResourceInfo");
		// The portability layer's class name, not the XADataSource class, selects the branch
		// below. A name that matches no branch yields null and a warning.
		String type = dataSource.getClassType().getName();
		XADataSource xads = dataSource.getXADataSource();
		Class xclass = xads.getClass();
		Tr.debug(tc, "Class", xclass);
		Tr.debug(tc, "type ", type);

		if (type.equals("com.ibm.ejs.cm.portability.DB2PortabilityLayer")) {
			String dbName = null;
			// Any reflection failure, including a missing getDatabaseName, is only traced. The
			// info is still built, with a null database name.
			try {
				Method getDatabaseName = xads.getClass().getMethod("getDatabaseName", null);
				dbName = (String) getDatabaseName.invoke(xads, null);
			} catch (Exception ex) {
				Tr.debug(tc, "Exception: ", ex);
			}

			answer = new DB2JTAXAResourceInfo(user, password, dbName);
		} else if (type.equals("com.ibm.ejs.cm.portability.DB2AS400PortabilityLayer")) {
			String tempDbName = null;
			try {
				Method getDatabaseName = xads.getClass().getMethod("getDatabaseName", null);
				tempDbName = (String) getDatabaseName.invoke(xads, null);
			} catch (Exception ex) {
				Tr.debug(tc, "Exception: ", ex);
			}

			answer = new DB2AS400JTAXAResourceInfo(user, password, tempDbName);

		}

		//Register instances of type SybasePortabilityLayer with Sybase JTA Provider.
		else if (type.equals("com.ibm.ejs.cm.portability.SybasePortabilityLayer")) {
			String dbName = null;
			String sybServerName = null;
			Integer port = null;
			// All three lookups run before any invocation, inside one try. If getServerName is
			// missing, for example, dbName, sybServerName and port all stay null. If only the
			// getPortNumber call fails, dbName and sybServerName are already set.
			try {
				Class syb = xads.getClass();
				Method getDatabaseName = syb.getMethod("getDatabaseName", null);
				Method getServerName = syb.getMethod("getServerName", null);
				Method getPort = syb.getMethod("getPortNumber", null);
				dbName = (String) getDatabaseName.invoke(xads, null);
				sybServerName = (String) getServerName.invoke(xads, null);
				port = (Integer) getPort.invoke(xads, null);
			} catch (Exception ex) {
				Tr.debug(tc, "Exception: ", ex);
			}

			if (tc.isDebugEnabled())
				Tr.debug(tc, "Sybase XADataSource info:", new Object[] { dbName, sybServerName, port });

			answer = new SybJTAXAResourceInfo(user, password, dbName, sybServerName, port);
		} else if (type.equals("com.ibm.ejs.cm.portability.OraclePortabilityLayer")) {
			String url = null;
			// Only the URL is read from the Oracle data source; user and password come from the
			// caller.
			try {
				Method getURL = xads.getClass().getMethod("getURL", null);
				url = (String) getURL.invoke(xads, null);
			} catch (Exception ex) {
				Tr.debug(tc, "Exception: ", ex);
			}

			answer = new OraJTAXAResourceInfo(user, password, url);
		} else if (type.equals("com.ibm.ejs.cm.portability.MerantPortabilityLayer")) {
			// The Merant info reads database, server and port from the data source itself, so the
			// XADataSource is passed rather than extracted values.
			Tr.debug(tc, "Construct Merant JTA XAResource info");
			answer = new MerantJTAXAResourceInfo(xads, user, password);
		} else if (type.equals("com.ibm.ejs.cm.portability.MerantMSSQLPortabilityLayer")) {
			Tr.debug(tc, "Construct Merant JTA XAResource info");
			answer = new MerantJTAXAResourceInfo(xads, user, password);
		} else {
			Tr.warning(tc, "getXAResourceInfo failed: UNKNOWN JTA DRIVER");
		}

		Tr.exit(tc, "getXAResourceInfo");
		return answer;
	}

    /**
     * Returns the factory class for the driver behind the given data source.
     * 
     * @return Class
     */
    public static Class getXAResourceFactoryClass(JTAXADataSource dataSource) {
        Class answer = null;

        Tr.entry(tc, "getXAResourceFactoryClass");
        // Uses the same layer names as getXAResourceInfo, so a new driver needs a branch in both
        // methods to get matching info and factory types.
        String type = dataSource.getClassType().getName();
        XADataSource xads = dataSource.getXADataSource();
        Tr.debug(tc, "type ", type);

        Tr.exit(tc, "getXAResourceFactoryClass");

        if (type.equals("com.ibm.ejs.cm.portability.DB2PortabilityLayer")) {
            answer = DB2JTAXAResourceFactory.class;
        } else if (type.equals("com.ibm.ejs.cm.portability.DB2AS400PortabilityLayer")) {
            answer = DB2AS400JTAXAResourceFactory.class;
        }

        //Register instances of type SybasePortabilityLayer with Sybase JTA Provider.
        else if (type.equals("com.ibm.ejs.cm.portability.SybasePortabilityLayer")) {
                answer = SybJTAXAResourceFactory.class;
            } else if (type.equals("com.ibm.ejs.cm.portability.OraclePortabilityLayer")) {
                answer = OraJTAXAResourceFactory.class;
            } else if (type.equals("com.ibm.ejs.cm.portability.MerantPortabilityLayer")) {
                answer = MerantJTAXAResourceFactory.class;
            } else if (type.equals("com.ibm.ejs.cm.portability.MerantMSSQLPortabilityLayer")) {
                answer = MerantJTAXAResourceFactory.class;
            } else {
                // An unrecognised layer name returns null after this warning.
                Tr.warning(tc, "getXAResourceFactoryClass failed: UNKNOWN JTA DRIVER");
            }
        return answer;
    }
}
