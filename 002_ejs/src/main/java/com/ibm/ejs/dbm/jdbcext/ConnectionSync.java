package com.ibm.ejs.dbm.jdbcext;

import com.ibm.ejs.dbm.DBPortability;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.tran.TxSync;

import java.sql.SQLException;

/**
 * Ends a pooled connection's part in a global transaction: a one-phase connection commits or
 * rolls back with it, and a connection closed during the transaction goes back to the pool.
 */
public class ConnectionSync implements TxSync
{
    private static final TraceComponent tc = Tr.register(ConnectionSync.class);

    private ConnectionPool pool;
    private ConnectionObject connObj;

    public ConnectionSync(ConnectionPool pool, ConnectionObject connObj)
    {
        this.pool = pool;
        this.connObj = connObj;
    }

    public void beforeCompletion()
    {
    }

    public void beforeCompletionFinally() throws Exception
    {
    }

    public void afterCompletion(boolean committed, Object tx)
    {
        Tr.entry(tc, "afterCompletion", new Boolean(committed));
        // XA and TxJdbc connections are completed by the transaction manager.
        if (!pool.isJTACompliant() && !pool.isTxJdbcCompliant()) {
            if (connObj.getUnilateralCommit()) {
                connObj.resetUnilateralCommit();
            } else {
                try {
                    if (committed)
                        connObj.getConnection().commit();
                    else
                        connObj.getConnection().rollback();
                } catch (SQLException ex) {
                    Tr.warning(tc, "One-phase completion failed {0}", new Object[] { ex });
                    if (DBPortability.isStaleConnectionException(ex, pool.getDBCode()))
                        connObj.setIsStale(true);
                }
            }
        }
        connObj.closePrepStmt();
        connObj.resetTranActive();

        synchronized (pool) {
            if (connObj.getCoordinator() != null)
                pool.connectionTable.remove(connObj.getCoordinator());
            if (connObj.markedClose())
                pool.ReturnConnectionToFreePool(connObj);
            else
                connObj.setCoordinator(null);
        }
        Tr.exit(tc, "afterCompletion");
    }
}
