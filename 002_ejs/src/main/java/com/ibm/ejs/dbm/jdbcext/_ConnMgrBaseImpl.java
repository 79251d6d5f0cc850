package com.ibm.ejs.dbm.jdbcext;

import com.ibm.ejs.dbm.cache.PrepStmtCache;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.CastoutPolicy;
import com.ibm.ejs.util.LRUCacheElement;
import com.ibm.ejs.util.tran.SyncDriverFactory;

import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Keeps one ConnectionPool per qualified name ("dataSourceName.jdbcURL") and user, and the
 * prepared statement cache all pools share.
 */
public class _ConnMgrBaseImpl
{
    private static final TraceComponent tc = Tr.register(_ConnMgrBaseImpl.class);

    private static final int prepStmtCacheSize = 1000;

    // pools by qualified name and user
    private static Hashtable pools = new Hashtable();

    // the synchronization driver factory of the transaction service
    private static SyncDriverFactory sdFactory;

    // A statement cast out of the shared cache is closed by its connection.
    static PrepStmtCache prepStmtCache = new PrepStmtCache(prepStmtCacheSize, new CastoutPolicy() {
        public void castout(LRUCacheElement ele) {
            PrepStmtCacheElement e = (PrepStmtCacheElement) ele;
            e.connObj.registerPrepStmt(e.prepStmt);
        }
    });

    public static void setSyncDriverFactory(SyncDriverFactory factory)
    {
        sdFactory = factory;
    }

    /**
     * The database URL of a qualified name: the part after the data source name, from ".jdbc".
     */
    public static String getDbUrl(String qualifiedName)
    {
        return qualifiedName.substring(qualifiedName.indexOf(".jdbc") + 1);
    }

    public static synchronized ConnectionPool getConnectionPool(String qualifiedName,
                                                                String user,
                                                                String passwd,
                                                                PoolSpec poolSpec) throws SQLException
    {
        String key = qualifiedName + "|" + user;
        ConnectionPool pool = (ConnectionPool) pools.get(key);
        if (pool == null) {
            Tr.event(tc, "Creating connection pool", qualifiedName);
            pool = new ConnectionPool(qualifiedName, user, passwd, poolSpec, sdFactory);
            pools.put(key, pool);
        }
        return pool;
    }

    static PrepStmtCacheElement removePrepStmt(String key)
    {
        synchronized (prepStmtCache) {
            PrepStmtCacheElement ele = (PrepStmtCacheElement) prepStmtCache.get(key);
            if (ele != null)
                prepStmtCache.remove(key);
            return ele;
        }
    }

    static int getPrepStmtCacheSize()
    {
        return prepStmtCache.size();
    }
}
