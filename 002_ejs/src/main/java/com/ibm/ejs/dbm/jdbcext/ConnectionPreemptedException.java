package com.ibm.ejs.dbm.jdbcext;

import java.sql.SQLException;

/**
 * The handle no longer owns its pooled connection: it was returned or taken back by the pool.
 */
public class ConnectionPreemptedException extends SQLException
{
    public ConnectionPreemptedException()
    {
        super("Connection has been preempted");
    }
}
