package com.ibm.ejs.dbm.jdbcext;

/**
 * Tells the kinds of database URL the pool treats specially.
 */
class ProtocolUtil
{
    static boolean isTxJdbcOdbcConnection(String url)
    {
        return url != null && url.startsWith("txjdbc:odbc");
    }

    static boolean isIDBConnection(String url)
    {
        return url != null && url.startsWith("jdbc:idb");
    }
}
