package com.ibm.ejs.jts.txjdbc.odbc;

import java.sql.Connection;

/**
 * A connection whose resource manager takes part in transactions through
 * its resource manager id.
 */
public interface TxJdbcOdbcConnection extends Connection
{
    int getRmid();
}
