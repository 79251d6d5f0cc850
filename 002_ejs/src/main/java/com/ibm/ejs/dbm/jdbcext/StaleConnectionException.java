package com.ibm.ejs.dbm.jdbcext;

import java.sql.SQLException;

/**
 * A database error that means the connection is no longer usable.
 */
public class StaleConnectionException extends SQLException
{
    public StaleConnectionException(SQLException ex)
    {
        super(ex.getMessage(), ex.getSQLState(), ex.getErrorCode(), ex);
    }
}
