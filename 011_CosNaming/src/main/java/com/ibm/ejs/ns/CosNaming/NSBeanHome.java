/*
 * Stores naming data through JDBC in three tables, each named by prefixing the schema to
 * CreateNsTables.tableNames. Index 0 holds contexts with their parents, 1 holds bindings and 2
 * holds binding properties. Each create, find and remove builds a statement and passes it to run,
 * which takes a fresh connection from the data source per call and returns either rows or an
 * update count. Finders turn an empty result into ObjectNotFoundException, and removes with a
 * match count turn zero into RemoveException.
 */
package com.ibm.ejs.ns.CosNaming;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.db2.jdbc.app.stdext.javax.sql.DataSource;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.EJBMetaData;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

/**
 * The homes of the stored contexts, bindings and properties, over the tables
 * CreateNsTables makes. One object serves as all three homes; the name
 * server binds it under their names in its root context. A property value
 * is stored as the CDR encoding of its Any.
 */
public class NSBeanHome extends org.omg.CORBA.LocalObject implements BindingHome, ContextHome, PropertyHome {

	private static final TraceComponent tc = Tr.register(NSBeanHome.class);

	private ORB orb;
	private DataSource dataSource;
	private String schema;

	public NSBeanHome(ORB orb, DataSource dataSource, String schema) {
		this.orb = orb;
		this.dataSource = dataSource;
		this.schema = schema;
	}

	/**
	 * The schema is joined with no separator, so any dot between schema and table must be part of
	 * the schema string.
	 */
	private String table(int i) {
		return schema + CreateNsTables.tableNames[i];
	}

	// Runs the statement with the values; a query gives its rows as arrays
	// of columns, an update the count of rows it changed.
	private Vector run(String sql, Object[] values) throws RemoteException {
		Tr.entry(tc, "run", sql);
		Vector rows = new Vector();
		try {
			Connection c = dataSource.getConnection();
			try {
				PreparedStatement ps = c.prepareStatement(sql);
				for (int i = 0; i < values.length; i++)
					ps.setObject(i + 1, values[i]);
				// Only a statement beginning with uppercase SELECT is run as a query. Anything
				// else, including a lowercase select, is run as an update and gives a one-element
				// vector holding its row count.
				if (!sql.startsWith("SELECT")) {
					rows.addElement(new Integer(ps.executeUpdate()));
				} else {
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						Object[] row = new Object[rs.getMetaData().getColumnCount()];
						for (int i = 0; i < row.length; i++)
							row[i] = rs.getObject(i + 1) instanceof Blob ? rs.getBytes(i + 1) : rs.getObject(i + 1);
						rows.addElement(row);
					}
				}
				ps.close();
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			Tr.event(tc, "run failed", e);
			// The SQL text becomes the message and the driver's exception the cause.
			throw new RemoteException(sql, e);
		}
		Tr.exit(tc, "run");
		return rows;
	}

	private static BindingBean binding(Object[] row) {
		// Rows come in SELECT order CONTEXTID, NAME, KIND, IOR, OBJECTTYPE. OBJECTTYPE goes
		// through Number so any numeric type the driver returns converts to int.
		return new BindingBean((String) row[1], (String) row[2], (String) row[0], (String) row[3],
				((Number) row[4]).intValue());
	}

	public void create(BindingBean b) throws CreateException, RemoteException {
		run("INSERT INTO " + table(1) + " (CONTEXTID, NAME, KIND, IOR, OBJECTTYPE) VALUES (?, ?, ?, ?, ?)",
				new Object[] { b.contextId, b.name, b.kind, b.ior, new Integer(b.objectType) });
	}

	public BindingBean findByPrimaryKey(BindingBean key) throws FinderException, RemoteException {
		// A binding is keyed by context id and name only; kind is not in the key, and only the
		// first matching row is used.
		Vector rows = run("SELECT CONTEXTID, NAME, KIND, IOR, OBJECTTYPE FROM " + table(1)
				+ " WHERE CONTEXTID = ? AND NAME = ?",
				new Object[] { key.contextId, key.name });
		if (rows.isEmpty())
			throw new ObjectNotFoundException(key.name);
		return binding((Object[]) rows.firstElement());
	}

	public Enumeration findByContext(String contextId) throws FinderException, RemoteException {
		Vector rows = run("SELECT CONTEXTID, NAME, KIND, IOR, OBJECTTYPE FROM " + table(1) + " WHERE CONTEXTID = ?",
				new Object[] { contextId });
		Vector bindings = new Vector();
		for (int i = 0; i < rows.size(); i++)
			bindings.addElement(binding((Object[]) rows.elementAt(i)));
		// Rows are converted eagerly, so a context with no bindings gives an empty enumeration,
		// not null.
		return bindings.elements();
	}

	public void create(String contextId, String parentId) throws CreateException, RemoteException {
		run("INSERT INTO " + table(0) + " (CONTEXTID, PARENTID) VALUES (?, ?)", new Object[] { contextId, parentId });
	}

	public void create(PropertyBean p) throws CreateException, RemoteException {
		CDROutputStream out = new CDROutputStream(orb);
		// The Any is written whole, type code included, so the finder can rebuild it with
		// read_any.
		out.write_any(p.value);
		run("INSERT INTO " + table(2) + " (CONTEXTID, BINDINGNAME, PROPERTYNAME, PROPERTYVALUE) VALUES (?, ?, ?, ?)",
				new Object[] { p.contextId, p.bindingName, p.propertyName, out.toByteArray() });
	}

	public PropertyBean findByPrimaryKey(PropertyBean key) throws FinderException, RemoteException {
		Vector rows = run("SELECT PROPERTYVALUE FROM " + table(2)
				+ " WHERE CONTEXTID = ? AND BINDINGNAME = ? AND PROPERTYNAME = ?",
				new Object[] { key.contextId, key.bindingName, key.propertyName });
		if (rows.isEmpty())
			throw new ObjectNotFoundException(key.propertyName);
		// The column arrives as byte[] because run converts Blob values.
		byte[] value = (byte[]) ((Object[]) rows.firstElement())[0];
		return new PropertyBean(key.contextId, key.bindingName, key.propertyName,
				new CDRInputStream(orb, value, value.length).read_any());
	}

	/**
	 * Removes the binding a BindingBean names, the property a PropertyBean
	 * names (all of its binding's, even none, when it names no property), or
	 * the context whose id is a String.
	 */
	public void remove(Object key) throws RemoteException, RemoveException {
		Vector count;
		if (key instanceof BindingBean) {
			BindingBean b = (BindingBean) key;
			count = run("DELETE FROM " + table(1)
				+ " WHERE CONTEXTID = ? AND NAME = ?",
					new Object[] { b.contextId, b.name });
		} else if (key instanceof PropertyBean) {
			PropertyBean p = (PropertyBean) key;
			if (p.propertyName == null) {
				// This branch returns before the zero-count check below.
				run("DELETE FROM " + table(2) + " WHERE CONTEXTID = ? AND BINDINGNAME = ?",
						new Object[] { p.contextId, p.bindingName });
				return;
			}
			count = run("DELETE FROM " + table(2) + " WHERE CONTEXTID = ? AND BINDINGNAME = ? AND PROPERTYNAME = ?",
					new Object[] { p.contextId, p.bindingName, p.propertyName });
		} else {
			// Any other key is bound as the context id. Only its row in the contexts table is
			// deleted here.
			count = run("DELETE FROM " + table(0) + " WHERE CONTEXTID = ?", new Object[] { key });
		}
		// Example: removing a binding that is not stored deletes 0 rows and raises RemoveException
		// naming the key.
		if (((Integer) count.firstElement()).intValue() == 0)
			throw new RemoveException("Not stored: " + key);
	}

	public void remove(Handle handle) throws RemoteException, RemoveException {
		// Handles are not supported, so removal by handle always fails.
		throw new RemoveException("No handles");
	}

	public EJBMetaData getEJBMetaData() throws RemoteException {
		return null;
	}

	public HomeHandle getHomeHandle() throws RemoteException {
		return null;
	}
}
