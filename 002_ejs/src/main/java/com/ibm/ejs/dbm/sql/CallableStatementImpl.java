/*
 * Wraps a driver's CallableStatement so that each method shown here first passes a check against
 * the pooled connection object before reaching the driver. Every method calls
 * connObj.updateLastUsedTimeStamp with the verifyTS value held by the base class. On true it
 * forwards the same arguments to the wrapped statement and returns the driver's result unchanged;
 * on false it throws ConnectionPreemptedException without touching the driver. The wrapped
 * statement goes to the base class through the constructor, and the cstmt field also keeps it
 * typed as CallableStatement for the OUT-parameter getters, registerOutParameter and the by-name
 * setters. Only close works through the inherited stmt field instead.
 */
package com.ibm.ejs.dbm.sql;

import com.ibm.ejs.dbm.jdbcext.ConnectionObject;
import com.ibm.ejs.dbm.jdbcext.ConnectionPreemptedException;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.tran.SyncDriverFactory;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 *
 * <B>Exception:</B><BR>
 *
 * <code>SQLException</code> whenever there is a database access error
 * <code>ConnectionPreemptedException</code> whenever connection pool
 * management has preempted the connection. For example, in case of
 * the sudden expiration of the connection.
 */
public class CallableStatementImpl extends PreparedStatementImpl implements
                            CallableStatement
{

private static TraceComponent tc = Tr.register(CallableStatementImpl.class);

/**
 * ------------------------------------------------------------------------
 * Data members
 * ------------------------------------------------------------------------
 */

protected CallableStatement cstmt; // the wrapped callable statement reference

/**
 * -------------------------------------------------------------------------------
 * Begin definitions from java.sql.CallableStatement ...
 * -------------------------------------------------------------------------------
 */

public CallableStatementImpl(CallableStatement cstmt,
                             ConnectionObject  connObj,
                             long              verifyTS,
                             SyncDriverFactory sdFactory)
{
    // The base class receives the same statement, connection object, verification stamp and
    // factory. The connObj, verifyTS and stmt used in the methods below are fields inherited from
    // it, not declared here.
    super(cstmt, connObj, verifyTS, sdFactory); // base class constructor

    // Assigned only after super returns, so cstmt is still null while the base constructor runs,
    // and any overridden method called from there would see null. The field keeps the
    // CallableStatement type needed for the calls below.
    this.cstmt = cstmt; // keeps the child reference
}

/**
 * Guarded like every other method, so on a preempted connection close throws instead of closing,
 * and this call does not close the driver statement.
 */
public void close() throws SQLException
{
    // The guard repeated in each method: the verifyTS value fixed at construction is handed to
    // connObj on every call, and its boolean answer alone decides whether the driver is reached.
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        // Closes through the inherited stmt reference, not cstmt, so what gets closed is whatever
        // statement the base class holds.
        stmt.close();
    }
    else
    {
        // Thrown before any driver call, so a refused call has no side effect on the driver
        // statement.
        throw new ConnectionPreemptedException();
    }
}

/**
 * Forwards the form with a scale, which java.sql.CallableStatement marks deprecated. Scale is the
 * number of digits after the decimal point, for example 2 for a value like 12.35.
 */
public java.math.BigDecimal getBigDecimal(int index, int scale)
throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getBigDecimal(index, scale);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * By JDBC rules an SQL NULL OUT value reads as false here, so only a following wasNull call tells
 * NULL apart from a stored false.
 */
public boolean getBoolean(int index) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getBoolean(index);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * idx counts from 1, as in all JDBC parameter access. An idx of 0, or one past the last marker,
 * makes the driver throw SQLException, which passes through unchanged.
 */
public byte getByte(int idx) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getByte(idx);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * SQL NULL arrives as a null array, so no wasNull call is needed; the array is returned as the
 * driver built it.
 */
public byte[] getBytes(int idx) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getBytes(idx);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Without a Calendar the driver builds the Date in the JVM's default time zone; the Calendar
 * overload further down lets the caller choose the zone.
 */
public java.sql.Date getDate(int idx) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getDate(idx);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * NULL reads as 0.0, so a NULL and a stored zero both return 0.0 and differ only in the result of
 * the next wasNull call.
 */
public double getDouble(int idx) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getDouble(idx);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Follows the same NULL-as-zero rule as getDouble, at float precision; the driver does any
 * narrowing from the SQL type.
 */
public float getFloat(int idx) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getFloat(idx);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Example: with OUT parameter 2 holding NULL, getInt(2) returns 0 and a following wasNull()
 * returns true; with it holding 0, getInt(2) returns 0 and wasNull() returns false.
 */
public int getInt(int idx) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getInt(idx);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Conversion from the registered SQL type to long is left to the driver; the wrapper adds only the
 * guard.
 */
public long getLong(int idx) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getLong(idx);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * The Java class of the result follows the driver's default mapping for the parameter's SQL type,
 * for example Integer for Types.INTEGER.
 */
public Object getObject(int idx) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getObject(idx);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Returns 0 on NULL, like the other primitive getters.
 */
public short getShort(int idx) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getShort(idx);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Unlike the primitive getters, NULL comes back as a null reference.
 */
public String getString(int idx) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getString(idx);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Default-time-zone form, as with getDate(int).
 */
public java.sql.Time getTime(int idx) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getTime(idx);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Returned exactly as the driver produced it, nanoseconds included.
 */
public java.sql.Timestamp getTimestamp(int idx) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getTimestamp(idx);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}


/**
 * Must be called for each OUT or INOUT parameter before the statement executes. sqlType is a
 * java.sql.Types code, for example Types.INTEGER for a value later read with getInt(idx).
 */
public void registerOutParameter(int idx, int sqlType) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.registerOutParameter(idx, sqlType);
    }
    else
   {
        throw new ConnectionPreemptedException();

    }
}


/**
 * The scale form serves DECIMAL and NUMERIC, for example Types.DECIMAL with scale 2 for a value
 * read later with getBigDecimal.
 */
public void registerOutParameter(int idx, int sqlType, int scale)
throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.registerOutParameter(idx, sqlType, scale);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Answers for the most recent getter call, so it belongs straight after that call. Because this
 * method is guarded too, a connection preempted between the getter and this call makes it throw
 * instead of answering.
 */
public boolean wasNull() throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.wasNull();
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * From here the getters come in pairs, one taking a 1-based index and one taking the parameter
 * name, each behind the same guard.
 */
public java.sql.Array getArray(int parameterIndex) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getArray(parameterIndex);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * The name goes to the driver as given; the wrapper does no lookup, case folding or validation of
 * it.
 */
public java.sql.Array getArray(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getArray(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Without a scale argument, the value keeps every digit after the point that the driver supplies.
 */
public java.math.BigDecimal getBigDecimal(int parameterIndex) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getBigDecimal(parameterIndex);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Name-keyed twin of getBigDecimal(int), with the same full-scale result.
 */
public java.math.BigDecimal getBigDecimal(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getBigDecimal(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * The Blob is the driver's own object, returned without a wrapper, so calls made on it later are
 * not passed through the guard.
 */
public java.sql.Blob getBlob(int parameterIndex) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getBlob(parameterIndex);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public java.sql.Blob getBlob(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getBlob(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * By-name twin of getBoolean(int), with the same false-for-NULL rule.
 */
public boolean getBoolean(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getBoolean(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public byte getByte(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getByte(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public byte[] getBytes(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getBytes(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * The Reader belongs to the driver and is not wrapped; reads from it happen outside this class and
 * are not checked against connObj.
 */
public java.io.Reader getCharacterStream(int parameterIndex) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getCharacterStream(parameterIndex);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public java.io.Reader getCharacterStream(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getCharacterStream(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Like getBlob, the returned Clob is unwrapped and unguarded in later use.
 */
public java.sql.Clob getClob(int parameterIndex) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getClob(parameterIndex);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public java.sql.Clob getClob(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getClob(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * The Calendar supplies the time zone used to build the Date, for example a UTC calendar when
 * stored dates carry no zone of their own.
 */
public java.sql.Date getDate(int parameterIndex, java.util.Calendar cal) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getDate(parameterIndex, cal);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public java.sql.Date getDate(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getDate(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public java.sql.Date getDate(String parameterName, java.util.Calendar cal) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getDate(parameterName, cal);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public double getDouble(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getDouble(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public float getFloat(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getFloat(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Same NULL-as-0 rule as getInt(int), addressed by name.
 */
public int getInt(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getInt(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public long getLong(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getLong(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * The N-forms read national character types such as NCHAR, NVARCHAR and NCLOB.
 */
public java.io.Reader getNCharacterStream(int parameterIndex) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getNCharacterStream(parameterIndex);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public java.io.Reader getNCharacterStream(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getNCharacterStream(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public java.sql.NClob getNClob(int parameterIndex) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getNClob(parameterIndex);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public java.sql.NClob getNClob(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getNClob(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Returns a String for national character data; NULL still comes back as null.
 */
public String getNString(int parameterIndex) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getNString(parameterIndex);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public String getNString(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getNString(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Typed form: the driver converts to the requested class, for example Integer.class, or throws
 * SQLException if it cannot. Since Class is raw here, the caller still has to cast the Object
 * result.
 */
public Object getObject(int parameterIndex, Class type) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getObject(parameterIndex, type);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * The map pairs SQL user-defined type names with Java classes and is used for this one value
 * instead of the connection's type map.
 */
public Object getObject(int parameterIndex, java.util.Map map) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getObject(parameterIndex, map);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public Object getObject(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getObject(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public Object getObject(String parameterName, Class type) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getObject(parameterName, type);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public Object getObject(String parameterName, java.util.Map map) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getObject(parameterName, map);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * The Ref, like the other returned locator objects, is handed back unwrapped.
 */
public java.sql.Ref getRef(int parameterIndex) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getRef(parameterIndex);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public java.sql.Ref getRef(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getRef(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * A RowId's meaning is tied to the driver and database that produced it; the wrapper passes it
 * back as is.
 */
public java.sql.RowId getRowId(int parameterIndex) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getRowId(parameterIndex);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public java.sql.RowId getRowId(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getRowId(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * The SQLXML object is unwrapped, so reading its content goes straight to the driver.
 */
public java.sql.SQLXML getSQLXML(int parameterIndex) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getSQLXML(parameterIndex);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public java.sql.SQLXML getSQLXML(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getSQLXML(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public short getShort(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getShort(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public String getString(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getString(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Calendar form for times; the zone the Calendar carries takes the place of the JVM default.
 */
public java.sql.Time getTime(int parameterIndex, java.util.Calendar cal) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getTime(parameterIndex, cal);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public java.sql.Time getTime(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getTime(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public java.sql.Time getTime(String parameterName, java.util.Calendar cal) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getTime(parameterName, cal);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Calendar form for timestamps, following the same time-zone rule as getDate with a Calendar.
 */
public java.sql.Timestamp getTimestamp(int parameterIndex, java.util.Calendar cal) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getTimestamp(parameterIndex, cal);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public java.sql.Timestamp getTimestamp(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getTimestamp(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public java.sql.Timestamp getTimestamp(String parameterName, java.util.Calendar cal) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getTimestamp(parameterName, cal);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * A stored value that is not a well-formed URL makes the driver throw SQLException, which is
 * passed on unchanged.
 */
public java.net.URL getURL(int parameterIndex) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getURL(parameterIndex);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public java.net.URL getURL(String parameterName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        return cstmt.getURL(parameterName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * typeName gives the fully qualified SQL type name for user-defined, REF or array OUT parameters,
 * where a Types code alone does not identify the type.
 */
public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.registerOutParameter(parameterIndex, sqlType, typeName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * By-name registration; as with the index forms, it has to happen before the statement executes.
 */
public void registerOutParameter(String parameterName, int sqlType) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.registerOutParameter(parameterName, sqlType);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.registerOutParameter(parameterName, sqlType, scale);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.registerOutParameter(parameterName, sqlType, typeName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * The setters below all address parameters by name and share the same guard. The no-length stream
 * form lets the driver read until the stream ends.
 */
public void setAsciiStream(String parameterName, java.io.InputStream x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setAsciiStream(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * The int length is passed unchanged and gives the number of bytes the driver reads from x.
 */
public void setAsciiStream(String parameterName, java.io.InputStream x, int length) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setAsciiStream(parameterName, x, length);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * The long variant accepts lengths beyond the int limit of 2147483647 bytes.
 */
public void setAsciiStream(String parameterName, java.io.InputStream x, long length) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setAsciiStream(parameterName, x, length);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setBigDecimal(String parameterName, java.math.BigDecimal x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setBigDecimal(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * The wrapper neither reads nor closes the stream; consuming it and keeping it open until
 * execution is left to the driver and the caller.
 */
public void setBinaryStream(String parameterName, java.io.InputStream x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setBinaryStream(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setBinaryStream(String parameterName, java.io.InputStream x, int length) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setBinaryStream(parameterName, x, length);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Long-length binary form; as with the ASCII variants, the int and long lengths differ only in
 * range.
 */
public void setBinaryStream(String parameterName, java.io.InputStream x, long length) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setBinaryStream(parameterName, x, length);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Sends the stream as BLOB data, unlike setBinaryStream, whose target SQL type the driver chooses.
 */
public void setBlob(String parameterName, java.io.InputStream x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setBlob(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setBlob(String parameterName, java.io.InputStream x, long length) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setBlob(parameterName, x, length);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * The Blob object is forwarded as is, without inspection.
 */
public void setBlob(String parameterName, java.sql.Blob x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setBlob(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setBoolean(String parameterName, boolean x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setBoolean(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setByte(String parameterName, byte x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setByte(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setBytes(String parameterName, byte[] x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setBytes(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * The Reader forms mirror the stream forms, with no length, an int length or a long length, all
 * passed through.
 */
public void setCharacterStream(String parameterName, java.io.Reader x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setCharacterStream(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setCharacterStream(String parameterName, java.io.Reader x, int length) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setCharacterStream(parameterName, x, length);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setCharacterStream(String parameterName, java.io.Reader x, long length) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setCharacterStream(parameterName, x, length);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Sends the Reader's characters as CLOB data; this class never closes the Reader.
 */
public void setClob(String parameterName, java.io.Reader x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setClob(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setClob(String parameterName, java.io.Reader x, long length) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setClob(parameterName, x, length);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setClob(String parameterName, java.sql.Clob x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setClob(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Default-time-zone setter; the next overload takes a Calendar for the zone.
 */
public void setDate(String parameterName, java.sql.Date x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setDate(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setDate(String parameterName, java.sql.Date x, java.util.Calendar cal) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setDate(parameterName, x, cal);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setDouble(String parameterName, double x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setDouble(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setFloat(String parameterName, float x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setFloat(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * The primitive setters have no NULL form; setNull below is the way to send SQL NULL by name.
 */
public void setInt(String parameterName, int x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setInt(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setLong(String parameterName, long x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setLong(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setNCharacterStream(String parameterName, java.io.Reader x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setNCharacterStream(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * In the Reader forms the length is counted in characters, where the stream forms count bytes.
 */
public void setNCharacterStream(String parameterName, java.io.Reader x, long length) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setNCharacterStream(parameterName, x, length);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setNClob(String parameterName, java.io.Reader x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setNClob(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setNClob(String parameterName, java.io.Reader x, long length) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setNClob(parameterName, x, length);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setNClob(String parameterName, java.sql.NClob x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setNClob(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setNString(String parameterName, String x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setNString(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * sqlType must name the parameter's SQL type even though no value is sent, for example
 * Types.VARCHAR.
 */
public void setNull(String parameterName, int sqlType) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setNull(parameterName, sqlType);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * The typeName form is for user-defined and REF parameters, where the Types code alone is not
 * enough.
 */
public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setNull(parameterName, sqlType, typeName);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Without a target type, the driver infers the SQL type from the Java class of x, for example
 * INTEGER for an Integer.
 */
public void setObject(String parameterName, Object x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setObject(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * targetSqlType is a java.sql.Types code that x is converted to before sending.
 */
public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setObject(parameterName, x, targetSqlType);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * For DECIMAL or NUMERIC targets, scaleOrLength is the number of digits after the point, for
 * example 2; for stream or Reader values it is the data length.
 */
public void setObject(String parameterName, Object x, int targetSqlType, int scaleOrLength) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setObject(parameterName, x, targetSqlType, scaleOrLength);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * The RowId is forwarded without any check on where it came from.
 */
public void setRowId(String parameterName, java.sql.RowId x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setRowId(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setSQLXML(String parameterName, java.sql.SQLXML x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setSQLXML(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setShort(String parameterName, short x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setShort(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setString(String parameterName, String x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setString(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * A Time set without a Calendar is sent in the JVM's default zone.
 */
public void setTime(String parameterName, java.sql.Time x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setTime(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Calendar form; as with the getters, the Calendar's zone replaces the JVM default.
 */
public void setTime(String parameterName, java.sql.Time x, java.util.Calendar cal) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setTime(parameterName, x, cal);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setTimestamp(String parameterName, java.sql.Timestamp x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setTimestamp(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

public void setTimestamp(String parameterName, java.sql.Timestamp x, java.util.Calendar cal) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setTimestamp(parameterName, x, cal);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}

/**
 * Last setter in the class; like the rest it forwards x unchanged, a null URL included.
 */
public void setURL(String parameterName, java.net.URL x) throws SQLException
{
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        cstmt.setURL(parameterName, x);
    }
    else
    {
        throw new ConnectionPreemptedException();
    }
}
}
