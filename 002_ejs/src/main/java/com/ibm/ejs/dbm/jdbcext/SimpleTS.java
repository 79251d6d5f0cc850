package com.ibm.ejs.dbm.jdbcext;

/**
 * Grant stamps for connections: each call returns a larger value than the one before.
 */
class SimpleTS
{
    private static long last = 0;

    static synchronized long getTimeStamp()
    {
        last = Math.max(last + 1, System.currentTimeMillis());
        return last;
    }
}
