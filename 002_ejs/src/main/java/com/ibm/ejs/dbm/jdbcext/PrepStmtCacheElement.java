package com.ibm.ejs.dbm.jdbcext;

import com.ibm.ejs.util.LRUCacheElement;

import java.sql.PreparedStatement;

/**
 * A prepared statement in the shared cache, with its key and the connection that made it.
 */
public class PrepStmtCacheElement extends LRUCacheElement
{
    public PreparedStatement prepStmt;
    ConnectionObject connObj;

    public PrepStmtCacheElement(PreparedStatement prepStmt, String key, ConnectionObject connObj)
    {
        this.prepStmt = prepStmt;
        this.key = key;
        this.connObj = connObj;
    }

    public Object getKey()
    {
        return key;
    }
}
