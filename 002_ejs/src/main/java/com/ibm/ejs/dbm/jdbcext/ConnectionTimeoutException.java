package com.ibm.ejs.dbm.jdbcext;

import java.sql.SQLException;

/**
 * No pooled connection became free within the pool's timeout.
 */
public class ConnectionTimeoutException extends SQLException
{
    public ConnectionTimeoutException(String reason)
    {
        super(reason);
    }
}
