/*
 * Wraps a driver PreparedStatement for a pooled connection and checks the connection before each
 * JDBC call. Almost every method first calls connObj.updateLastUsedTimeStamp(verifyTS). When that
 * returns false it throws ConnectionPreemptedException without touching the driver statement;
 * otherwise it forwards the call to prepStmt. The three execute methods also enlist an XA resource
 * if needed and mark the transaction active before running. They turn SQLExceptions that
 * DBPortability classifies as stale into StaleConnectionException after flagging the connection
 * stale. setBytes sends arrays longer than 2000 bytes as a binary stream when the constructor
 * detected an Oracle database.
 */
package com.ibm.ejs.dbm.sql;

import com.ibm.ejs.dbm.DBPortability;
import com.ibm.ejs.dbm.jdbcext.ConnectionObject;
import com.ibm.ejs.dbm.jdbcext.ConnectionPreemptedException;
import com.ibm.ejs.dbm.jdbcext.StaleConnectionException;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.tran.SyncDriverFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * The preparedStatement object.
 *
 */
public class PreparedStatementImpl extends StatementImpl implements PreparedStatement {

	/**
	 * The prepared statement object being encapsulated.
	 */
	protected PreparedStatement prepStmt;

	/**
	 * Set only by the constructor. It stays false when the metadata read fails, and setBytes then
	 * always uses plain setBytes.
	 */
	private boolean isOracle = false;

	/**
	 * Trace variable.
	 */
	private static final TraceComponent tc = Tr
	    .register(PreparedStatementImpl.class);

/**
 * PreparedStatementImpl constructor
 *
 */
public PreparedStatementImpl(PreparedStatement prepStmt,
							 ConnectionObject connObj,
							 long verifyTS,
			  				 SyncDriverFactory sdFactory) {
	// The base class receives the driver statement here. This constructor does not assign the
	// prepStmt field; setPstmt assigns it.
	super(prepStmt, connObj, verifyTS, sdFactory);
	try {
		// The vendor is read once per wrapper from the live connection's metadata, so setBytes
		// does not need to query it again.
		DatabaseMetaData connectionMetaData = 
			connObj.getConnection().getMetaData();
		// DBPortability reduces the metadata to an int vendor code, which is tested against 4
		// below.
		int vendor = DBPortability.getDBCode(connectionMetaData);
		// database code 4 identifies Oracle
		if (vendor == 4)
			isOracle = true;
	} catch (SQLException sqe) {
		// A metadata failure does not stop construction. It is only traced at debug level, and the
		// wrapper then behaves as if the database were not Oracle.
		String msg = "Database metadata could not be read because of "
			+sqe.getMessage()+" in PreparedStatementImpl <init>";
		Tr.debug(tc, msg);		
	} 	 	 
}
/**
 * Close the prepared statement.
 */
public void close() throws SQLException {
	// Checks the connection before tracing. This method does not call close on the driver
	// statement.
	if (connObj.updateLastUsedTimeStamp(verifyTS) == false) {
			throw new ConnectionPreemptedException();
 	} 
 	Tr.event(tc, "Prepared Statement close");
}
/**
 * PstmtImpl setter routine.
 */
public void setPstmt(PreparedStatement prepStmt) {
	// Keeps the prepStmt field used by the delegating methods and the inherited stmt field
	// pointing at the same driver statement. Updating only one would let base-class and subclass
	// calls act on different statements.
	this.prepStmt = prepStmt;
	stmt = prepStmt;
}
/**
 * Clear parameters.
 */
public void clearParameters() throws SQLException {


	// No tracing or stale-connection translation here. A driver SQLException from clearParameters
	// reaches the caller unchanged.
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.clearParameters();
 	} else {
			throw new ConnectionPreemptedException();
 	} 
}
/**
 * Execute method.
 */
public boolean execute() throws SQLException {

	// The try covers the check, the enlistment and the execution, so a SQLException from any of
	// them goes through the stale classification below.
	try {
		 // The exit trace in the finally block pairs with this entry trace on success and on every
		 // exception path.
		 Tr.entry(tc, "execute");
		 boolean result = false;
		 // A false result means the connection is no longer usable through this wrapper, so
		 // nothing is enlisted or executed.
		 if (connObj.updateLastUsedTimeStamp(verifyTS)) {
			 // Enlisting and marking the transaction active come before the driver call, so the
			 // statement's work is done with the resource enlisted.
			 enlistXAResourceIfNec();
			 connObj.markTranActive();
			 result = prepStmt.execute();
		 } else {
			throw new ConnectionPreemptedException();
		 } 
		 return result;
	} catch(SQLException sqle) {
		Tr.event(tc, "prepStmt.execute failed: ", sqle);
		// The vendor code for classification comes from the containing pool, not from the isOracle
		// flag worked out in the constructor.
		int dbCode = connObj.getContainingPool().getDBCode();
		if (DBPortability.isStaleConnectionException(sqle, dbCode)) {
			// The connection object is flagged stale before the wrapped exception is thrown, and
			// the original SQLException is kept as the argument.
			connObj.setIsStale(true);
		throw new StaleConnectionException(sqle);
		} else{
			// Exceptions not classified as stale are rethrown as they are, so driver error codes
			// stay visible to the caller.
			throw sqle;
		}
	} finally {
		 Tr.exit(tc, "execute");
	}
}
/**
 * Execute query.
 */
public ResultSet executeQuery() throws SQLException {


	try {
		 Tr.entry(tc, "executeQuery");
		 // Stays null only on the preempted path, which throws instead of returning.
		 ResultSet rs = null;
		 if (connObj.updateLastUsedTimeStamp(verifyTS)) {
			 enlistXAResourceIfNec();
			 connObj.markTranActive();
			 // The driver's ResultSet is returned directly, not wrapped.
			 rs = prepStmt.executeQuery();
		 } else {
			throw new ConnectionPreemptedException();
		 } 
		 return rs;
	} catch(SQLException sqle) {
		Tr.event(tc, "prepStmt.executeQuery failed: ", sqle);
		int dbCode = connObj.getContainingPool().getDBCode();
		if (DBPortability.isStaleConnectionException(sqle, dbCode)) {
			connObj.setIsStale(true);
		throw new StaleConnectionException(sqle);
		} else{
			throw sqle;
		}
	} finally {
		 Tr.exit(tc, "executeQuery");
	} 
}
/**
 * Execution of update method.
 */
public int executeUpdate() throws SQLException { 


	try {
		 Tr.entry(tc, "executeUpdate");
		 // The -1 is never returned, because the preempted branch throws. The returned count
		 // always comes from the driver.
		 int result = -1;
		 if (connObj.updateLastUsedTimeStamp(verifyTS)) {
			 enlistXAResourceIfNec();
			 connObj.markTranActive();
			 // The row count comes unchanged from the driver's executeUpdate.
			 result = prepStmt.executeUpdate();
		 } else {
			throw new ConnectionPreemptedException();
		 } 
		 return result;
	} catch(SQLException sqle) {
		Tr.event(tc, "prepStmt.executeUpdate failed: ", sqle);
		int dbCode = connObj.getContainingPool().getDBCode();
		if (DBPortability.isStaleConnectionException(sqle,dbCode)) {
			connObj.setIsStale(true);
		throw new StaleConnectionException(sqle);
		} else{
			throw sqle;
		}
	} finally {
		 Tr.exit(tc, "executeUpdate");
	} 
}
/**
 * This and the other setters below follow one pattern: timestamp check, then a direct pass-through
 * to the driver with the same arguments.
 */
public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setAsciiStream(parameterIndex, x, length);
	} else {
		throw new ConnectionPreemptedException();
	}
}
/**
 * Set big decimal.
 */
public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {



	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setBigDecimal(parameterIndex, x);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Set binary stream.
 */
public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {



	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setBinaryStream(parameterIndex, x, length);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Set boolean.
 */
public void setBoolean(int parameterIndex, boolean x) throws SQLException {



	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setBoolean(parameterIndex, x);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Set byte.
 */
public void setByte(int parameterIndex, byte x) throws SQLException {



	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setByte(parameterIndex, x);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Set bytes.
 */
public void setBytes(int parameterIndex, byte[] x) throws SQLException {



	// The connection check runs before the Oracle size test, so a preempted connection is refused
	// whatever the array's size.
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
	
		// large arrays are passed to Oracle as a stream
		if(isOracle && x != null && x.length > 2000){
			// For example, a 2500-byte array on Oracle becomes a ByteArrayInputStream passed with
			// length 2500. A 2000-byte or null array, or any array on another database, goes to
			// setBytes. The stream reads the caller's array, so that array should not change
			// before execution.
			ByteArrayInputStream bais = new ByteArrayInputStream(x);
			prepStmt.setBinaryStream(parameterIndex, bais, x.length);
		}
	  	else
			prepStmt.setBytes(parameterIndex, x);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Set date.
 */
public void setDate(int parameterIndex, Date x) throws SQLException {



	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setDate(parameterIndex, x);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Set double.
 */
public void setDouble(int parameterIndex, double x) throws SQLException {



	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setDouble(parameterIndex, x);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Set float.
 */
public void setFloat(int parameterIndex, float x) throws SQLException {



	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setFloat(parameterIndex, x);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Set integer.
 */
public void setInt(int parameterIndex, int x) throws SQLException {



	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setInt(parameterIndex, x);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Set long.
 */
public void setLong(int parameterIndex, long x) throws SQLException {



	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setLong(parameterIndex, x);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Set null.
 */
public void setNull(int parameterIndex, int x) throws SQLException {



	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		// The int argument is passed to the driver as the SQL type code.
		prepStmt.setNull(parameterIndex, x);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Set Object.
 */
public void setObject(int parameterIndex, Object x) throws SQLException {



	// The driver picks the SQL type. Byte arrays passed here skip the Oracle stream handling in
	// setBytes.
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setObject(parameterIndex, x);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Set object.
 */
public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {



	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setObject(parameterIndex, x, targetSqlType);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Set object.
 */
public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {



	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setObject(parameterIndex, x, targetSqlType, scale);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Set short.
 */
public void setShort(int parameterIndex, short x) throws SQLException {



	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setShort(parameterIndex, x);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Set String.
 */
public void setString(int parameterIndex, String x) throws SQLException {



	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setString(parameterIndex, x);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Set Time.
 */
public void setTime(int parameterIndex, Time x) throws SQLException {



	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setTime(parameterIndex, x);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Set Timestamp
 */
public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {



	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setTimestamp(parameterIndex, x);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Set Unicode stream
 */
public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {



	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setUnicodeStream(parameterIndex, x, length);
 	} else {
		throw new ConnectionPreemptedException();
 	} 
}
/**
 * Adds the current parameter set to the driver's batch. Parameters are not cleared here.
 */
public void addBatch() throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.addBatch();
	} else {
		throw new ConnectionPreemptedException();
	}
}
/**
 * The driver's metadata object is returned without a wrapper, so calls on it are not checked
 * against the connection timestamp.
 */
public java.sql.ResultSetMetaData getMetaData() throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		return prepStmt.getMetaData();
	} else {
		throw new ConnectionPreemptedException();
	}
}
/**
 * As with getMetaData, the driver object is returned unwrapped.
 */
public java.sql.ParameterMetaData getParameterMetaData() throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		return prepStmt.getParameterMetaData();
	} else {
		throw new ConnectionPreemptedException();
	}
}
/**
 * Unlike setBytes, no vendor-specific conversion is applied to arrays.
 */
public void setArray(int parameterIndex, java.sql.Array x) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setArray(parameterIndex, x);
	} else {
		throw new ConnectionPreemptedException();
	}
}
public void setAsciiStream(int parameterIndex, java.io.InputStream x) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setAsciiStream(parameterIndex, x);
	} else {
		throw new ConnectionPreemptedException();
	}
}
/**
 * The long length is forwarded unchanged, without narrowing to the int overload.
 */
public void setAsciiStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setAsciiStream(parameterIndex, x, length);
	} else {
		throw new ConnectionPreemptedException();
	}
}
/**
 * Streams are passed through as they are on every vendor. Only setBytes converts data to a stream.
 */
public void setBinaryStream(int parameterIndex, java.io.InputStream x) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setBinaryStream(parameterIndex, x);
	} else {
		throw new ConnectionPreemptedException();
	}
}
public void setBinaryStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setBinaryStream(parameterIndex, x, length);
	} else {
		throw new ConnectionPreemptedException();
	}
}
/**
 * Without a length, the driver decides how much of the stream to read.
 */
public void setBlob(int parameterIndex, java.io.InputStream x) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setBlob(parameterIndex, x);
	} else {
		throw new ConnectionPreemptedException();
	}
}
public void setBlob(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setBlob(parameterIndex, x, length);
	} else {
		throw new ConnectionPreemptedException();
	}
}
/**
 * A Blob object is forwarded as given, and the Oracle size threshold in setBytes does not apply to
 * it.
 */
public void setBlob(int parameterIndex, java.sql.Blob x) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setBlob(parameterIndex, x);
	} else {
		throw new ConnectionPreemptedException();
	}
}
public void setCharacterStream(int parameterIndex, java.io.Reader x) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setCharacterStream(parameterIndex, x);
	} else {
		throw new ConnectionPreemptedException();
	}
}
/**
 * The int and long length overloads call the matching driver methods and are not routed through
 * one another.
 */
public void setCharacterStream(int parameterIndex, java.io.Reader x, int length) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setCharacterStream(parameterIndex, x, length);
	} else {
		throw new ConnectionPreemptedException();
	}
}
public void setCharacterStream(int parameterIndex, java.io.Reader x, long length) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setCharacterStream(parameterIndex, x, length);
	} else {
		throw new ConnectionPreemptedException();
	}
}
public void setClob(int parameterIndex, java.io.Reader x) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setClob(parameterIndex, x);
	} else {
		throw new ConnectionPreemptedException();
	}
}
public void setClob(int parameterIndex, java.io.Reader x, long length) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setClob(parameterIndex, x, length);
	} else {
		throw new ConnectionPreemptedException();
	}
}
/**
 * A Clob object is handed to the driver without a check of its length or vendor.
 */
public void setClob(int parameterIndex, java.sql.Clob x) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setClob(parameterIndex, x);
	} else {
		throw new ConnectionPreemptedException();
	}
}
/**
 * The Calendar is passed unchanged, so the driver applies its time zone when converting the date.
 */
public void setDate(int parameterIndex, java.sql.Date x, java.util.Calendar cal) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setDate(parameterIndex, x, cal);
	} else {
		throw new ConnectionPreemptedException();
	}
}
public void setNCharacterStream(int parameterIndex, java.io.Reader x) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setNCharacterStream(parameterIndex, x);
	} else {
		throw new ConnectionPreemptedException();
	}
}
public void setNCharacterStream(int parameterIndex, java.io.Reader x, long length) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setNCharacterStream(parameterIndex, x, length);
	} else {
		throw new ConnectionPreemptedException();
	}
}
public void setNClob(int parameterIndex, java.io.Reader x) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setNClob(parameterIndex, x);
	} else {
		throw new ConnectionPreemptedException();
	}
}
public void setNClob(int parameterIndex, java.io.Reader x, long length) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setNClob(parameterIndex, x, length);
	} else {
		throw new ConnectionPreemptedException();
	}
}
public void setNClob(int parameterIndex, java.sql.NClob x) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setNClob(parameterIndex, x);
	} else {
		throw new ConnectionPreemptedException();
	}
}
/**
 * The national-character variant is forwarded as is; the plain setString path is not used for it.
 */
public void setNString(int parameterIndex, String x) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setNString(parameterIndex, x);
	} else {
		throw new ConnectionPreemptedException();
	}
}
/**
 * The type name is passed through, typically for user-defined or reference parameter types.
 */
public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setNull(parameterIndex, sqlType, typeName);
	} else {
		throw new ConnectionPreemptedException();
	}
}
public void setRef(int parameterIndex, java.sql.Ref x) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setRef(parameterIndex, x);
	} else {
		throw new ConnectionPreemptedException();
	}
}
/**
 * RowId values come from the driver and are forwarded without a check of the connection they came
 * from.
 */
public void setRowId(int parameterIndex, java.sql.RowId x) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setRowId(parameterIndex, x);
	} else {
		throw new ConnectionPreemptedException();
	}
}
/**
 * The SQLXML object is passed straight to the driver.
 */
public void setSQLXML(int parameterIndex, java.sql.SQLXML x) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setSQLXML(parameterIndex, x);
	} else {
		throw new ConnectionPreemptedException();
	}
}
public void setTime(int parameterIndex, java.sql.Time x, java.util.Calendar cal) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setTime(parameterIndex, x, cal);
	} else {
		throw new ConnectionPreemptedException();
	}
}
/**
 * The Calendar is forwarded the same way as in the Calendar variants of setDate and setTime.
 */
public void setTimestamp(int parameterIndex, java.sql.Timestamp x, java.util.Calendar cal) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setTimestamp(parameterIndex, x, cal);
	} else {
		throw new ConnectionPreemptedException();
	}
}
/**
 * The URL is handed to the driver as is; this wrapper does not read or resolve it.
 */
public void setURL(int parameterIndex, java.net.URL x) throws SQLException {
	if (connObj.updateLastUsedTimeStamp(verifyTS)) {
		prepStmt.setURL(parameterIndex, x);
	} else {
		throw new ConnectionPreemptedException();
	}
}
}
