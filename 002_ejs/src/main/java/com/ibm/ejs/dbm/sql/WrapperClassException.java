package com.ibm.ejs.dbm.sql;

import java.sql.SQLException;

/**
 * A call the connection wrappers refuse, e.g. a unilateral rollback in a global transaction.
 */
public class WrapperClassException extends SQLException
{
    public WrapperClassException(String reason)
    {
        super(reason);
    }
}
