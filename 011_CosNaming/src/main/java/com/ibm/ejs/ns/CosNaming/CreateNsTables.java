package com.ibm.ejs.ns.CosNaming;

import com.ibm.db2.jdbc.app.stdext.javax.sql.DataSource;
import com.ibm.ejs.dbm.DBPortability;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Makes the name server's tables: its contexts, their bindings and the
 * properties of the bindings.
 */
public class CreateNsTables {

	private static final TraceComponent tc = Tr.register(CreateNsTables.class);

	static final String[] tableNames = { "NSCONTEXT", "NSBINDING", "NSPROPERTY" };

	/**
	 * Creates the tables in the given schema (a prefix such as "NS.") unless
	 * they exist; does nothing unless create is true.
	 */
	public static void dbInit(DataSource dataSource, String schema, boolean create) throws SQLException {
		Tr.entry(tc, "dbInit", schema);
		if (!create) {
			Tr.exit(tc, "dbInit");
			return;
		}

		int dbCode;
		Connection c = dataSource.getConnection();
		try {
			dbCode = DBPortability.getDBCode(c.getMetaData());
		} finally {
			c.close();
		}

		String id = DBPortability.idColumnSpec(dbCode);
		String name = DBPortability.mediumStringColumnSpec(dbCode);
		String[] sql = {
			"CREATE TABLE " + schema + tableNames[0] + " (CONTEXTID" + id + ", PARENTID"
				+ DBPortability.nullableSmallStringColumnSpec(dbCode) + ", PRIMARY KEY (CONTEXTID))",
			"CREATE TABLE " + schema + tableNames[1] + " (CONTEXTID" + id + ", NAME" + name + ", KIND"
				+ DBPortability.nullableMediumStringColumnSpec(dbCode) + ", IOR"
				+ DBPortability.nullableBigStringColumnSpec(dbCode)
				+ ", OBJECTTYPE INTEGER NOT NULL, PRIMARY KEY (CONTEXTID, NAME))",
			"CREATE TABLE " + schema + tableNames[2] + " (CONTEXTID" + id + ", BINDINGNAME" + name
				+ ", PROPERTYNAME" + name + ", PROPERTYVALUE" + DBPortability.hugeByteArrayColumnSpec(dbCode)
				+ ", PRIMARY KEY (CONTEXTID, BINDINGNAME, PROPERTYNAME))" };

		DBPortability.createTablesIfNonExistent(schema, tableNames, sql, dataSource);
		Tr.exit(tc, "dbInit");
	}
}
