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

/**
 * Trace output for this wrapper is registered under this class.
 */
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
    // The same statement goes to the base class, which uses it for close().
    super(cstmt, connObj, verifyTS, sdFactory); // base class constructor

    // The statement is kept again, typed as CallableStatement, so the out-parameter getters and
    // registerOutParameter can reach it.
    this.cstmt = cstmt; // keeps the child reference
}

public void close() throws SQLException
{
    // Every wrapped call first refreshes the connection's last-used time against verifyTS. A false
    // result means pool management preempted the connection, so the driver is not called at all.
    if (connObj.updateLastUsedTimeStamp(verifyTS))
    {
        stmt.close();
    }
    else
    {
        // On preemption the wrapped statement is left open and the caller gets
        // ConnectionPreemptedException.
        throw new ConnectionPreemptedException();
    }
}

/**
 * This is the JDBC overload that takes an explicit scale. It is passed through unchanged.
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
 * Out parameters are registered through the same preemption check, before the statement is
 * executed.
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
 * wasNull reports on the most recent getter call. It is still checked, so a preempted connection
 * throws instead of answering.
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

}
