/*
 * Static helpers that read the thread's transaction coordinator through TranUtil and tell
 * statement code whether it runs outside a global transaction and whether the current transaction
 * differs from one recorded earlier.
 */
package com.ibm.ejs.dbm.sql;

import com.ibm.ejs.dbm.jdbcext.TranUtil;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorOperations;

public class TranContext
{
    private static TraceComponent tc = Tr.register(TranContext.class);

    private TranContext()
    {
    }

    public static boolean localTransaction() {
        Coordinator coord = currentCoordinator();
        return (coord == null);
    }

    static Coordinator currentCoordinator() {
        return TranUtil.getCoordinator();
    }

    /**
     * Worked cases: recorded A with current A gives false, so no re-registration; recorded A with
     * current B gives true; nothing recorded with a current coordinator gives true; nothing
     * recorded and none current gives false.
     */
    static boolean contextChanged(Coordinator oldCoord)  {
        Tr.entry(tc, "contextChanged: ", oldCoord);
        boolean ret;
        Coordinator coord = currentCoordinator();
        if (oldCoord != null)
        {
            ret = !((CoordinatorOperations) oldCoord).is_same_transaction(coord);
            if( ret ) {
                Tr.exit(tc, "contextChanged returns: " + ret);
                return ret;
            }
            else
            {
                Tr.exit(tc, "contextChanged returns: " + ret);
                return ret;
            }
        }
        else
        {
            ret = coord != null;
            if( ret ) {
                Tr.exit(tc, "contextChanged returns: " + ret);
                return ret;
            }
            else
            {
                Tr.exit(tc, "contextChanged returns: " + ret);
                return ret;
            }
        }
    }
}
