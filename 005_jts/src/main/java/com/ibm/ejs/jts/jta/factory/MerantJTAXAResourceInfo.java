/*
 * Holds the database name, server, port, user and password needed to open a SequeLink XA
 * connection. One constructor reads database, server and port from an existing XADataSource
 * through reflection. The other parses all five values from a semicolon-separated string. equals
 * compares all five fields.
 */
package com.ibm.ejs.jts.jta.factory;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.lang.reflect.Method;
import java.util.StringTokenizer;

import javax.sql.XADataSource;

public class MerantJTAXAResourceInfo implements XAResourceInfo {
	private String userName = null;
	private String password = null;
	private String dbName = null;
	private String serverName = null;
	private int port = 0;
	private static final TraceComponent tc = Tr.register(MerantJTAXAResourceInfo.class);

	/**
	 * Build this object from the XADataSource
	 */
	public MerantJTAXAResourceInfo(XADataSource xads, String username, String password) {
		// Any reflection failure is traced and swallowed, leaving later fields at their defaults.
		// User and password are assigned after the reads, so they also stay null when any getter
		// fails.
		try {
			Class xaClass = xads.getClass();
			Method getDatabaseName = xaClass.getMethod("getDatabaseName", null);

			Method getServerName = xaClass.getMethod("getServerName", null);

			Method getPortNumber = xaClass.getMethod("getPortNumber", null);

			dbName = (String) getDatabaseName.invoke(xads, null);

			serverName = (String) getServerName.invoke(xads, null);

			// If getPortNumber returns null, intValue throws a NullPointerException, which the
			// catch below absorbs.
			port = ((Integer) getPortNumber.invoke(xads, null)).intValue();

			this.userName = username;
			this.password = password;

			Tr.debug(tc, "Storing ", this);
		} catch (Exception ex) {
			Tr.debug(tc, "Exception: ", ex);
		}
	}

	/**
	 * For "databaseName=testdb;user=sa;//host:5000", the loop sets dbName to testdb, userName to
	 * sa, serverName to host and port to 5000.
	 */
	public MerantJTAXAResourceInfo(String info) {
		Tr.entry(tc, "getXADataSource", info);

		String dbName = null;
		String userName = null;
		String password = null;
		String serverName = null;
		int port = 0;

		/** Parse the info string to find the database name, user, password, and protocol
		 * info.  The string has the following format:
		 * databaseName=testdb;user=sa;password=secret;//dbhost.example:port
		 */
		StringTokenizer tokens = new StringTokenizer(info, ";");
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();

			StringTokenizer pairTokens = new StringTokenizer(token, "=");
			if (pairTokens.hasMoreTokens()) {
				String name = pairTokens.nextToken();
				if (name.equals("databaseName"))
					dbName = valueOf(token, name, pairTokens);
				else if (name.equals("user"))
					userName = valueOf(token, name, pairTokens);
				else if (name.equals("password"))
					password = valueOf(token, name, pairTokens);
				else {
					// Any segment whose name is not recognised is read as the server address. The
					// host runs from two characters after the first // up to the last colon, and
					// the rest is parsed as a decimal int. For "//host:5000", x is 0 and y is 6,
					// giving host and 5000. A non-numeric port throws NumberFormatException out of
					// the constructor.
					String url = token;
					if (url != null) {
						int x = url.indexOf("//");
						int y = url.lastIndexOf(":");
						serverName = url.substring(x + 2, y);
						String portStr = url.substring(y + 1);
						Integer pInt = new Integer(portStr);
						port = pInt.intValue();
					}
				}
			}
		}

		// Assigned from locals only at the end, so keys absent from the string leave null fields
		// and a port of 0.
		this.dbName = dbName;
		this.serverName = serverName;
		this.userName = userName;
		this.password = password;
		this.port = port;

		if (tc.isDebugEnabled()) {
			Tr.debug(tc, "databasename: ", dbName);
			Tr.debug(tc, "userName: ", userName);
			Tr.debug(tc, "serverName: ", serverName);
			Tr.debug(tc, "port: ", new Integer(port));
		}
	}

	public String getUsername() {
		return userName;
	}
	public String getPassword() {
		return password;
	}

	public String getDbName() {
		return dbName;
	}

	public String getServerName() {
		return serverName;
	}

	public int getPortNumber() {
		return port;
	}

	/**
	 * Prints server:port:database:user, for example host:5000:testdb:sa; the password is not
	 * included.
	 */
	public final String toString() {
		final String separator = ":";
		return new StringBuffer().append(serverName).append(separator).append(port).append(separator).append(dbName).append(separator).append(userName).toString();
	}

	/**
	 * @see java.lang.Object#equals(Object)
	 */
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (o instanceof MerantJTAXAResourceInfo) {
			MerantJTAXAResourceInfo info = (MerantJTAXAResourceInfo) o;
			// A null field matches only a null field.
			return (same(dbName, info.getDbName()) &&
					same(serverName, info.getServerName()) &&
					same(userName, info.getUsername()) &&
					same(password, info.getPassword()) &&
			port == info.getPortNumber());
		}

		return false;
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Returns the text after "name=", so a value may itself contain equal signs: for "user=a=b",
	 * the start index is 0+4+1=5, giving "a=b". The extra nextToken call throws
	 * NoSuchElementException when nothing follows the equal sign, as in "user=".
	 */
	private static String valueOf(String token, String name, StringTokenizer pairTokens) {
		pairTokens.nextToken();
		return token.substring(token.indexOf(name) + name.length() + 1);
	}
}
