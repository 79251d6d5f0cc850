package com.ibm.ejs.dbm.jdbcext;

import com.ibm.ejs.jts.jts.Current;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.ControlOperations;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.Status;

/**
 * The calling thread's global transaction, as the pool and the wrappers see it.
 */
public class TranUtil
{
    private static final TraceComponent tc = Tr.register(TranUtil.class);

    private static final String[] STATUS_STR = new String[] {
            "StatusActive",
            "StatusMarkedRollback",
            "StatusPrepared",
            "StatusCommitted",
            "StatusRolledBack",
            "StatusUnknown",
            "StatusNoTransaction",
            "StatusPreparing",
            "StatusCommitting",
            "StatusRollingBack" };

    /**
     * The coordinator of the current transaction, or null when there is none or it cannot be
     * got.
     */
    public static Coordinator getCoordinator()
    {
        try {
            Control control = Current.get_control();
            if (control == null)
                return null;
            return ((ControlOperations) control).get_coordinator();
        } catch (Exception ex) {
            Tr.event(tc, "Failed to get the coordinator", ex);
            return null;
        }
    }

    public static String statusToString(Status status)
    {
        if (status == null)
            return "null";
        return STATUS_STR[status.value()];
    }
}
