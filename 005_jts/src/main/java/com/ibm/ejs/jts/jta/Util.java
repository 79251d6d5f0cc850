package com.ibm.ejs.jts.jta;

import javax.transaction.xa.XAResource;

import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorOperations;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.Unavailable;
import org.omg.CosTransactions.otid_t;

/**
 * Names for trace output, and the XIDs of a transaction's branches.
 */
public class Util
{
    private static final String[] states =
    { "XARESOURCE_SUSPENDED", "XARESOURCE_ACTIVE", "XARESOURCE_NOTASSOCIATED",
      "XARESOURCE_FAILED", "XARESOURCE_ROLLBACKED" };

    private static final String[] statuses =
    { "StatusActive", "StatusMarkedRollback", "StatusPrepared", "StatusCommitted",
      "StatusRolledBack", "StatusUnknown", "StatusNoTransaction", "StatusPreparing",
      "StatusCommitting", "StatusRollingBack" };

    /**
     * The name of a ResourceState state.
     */
    public static String printState(int state)
    {
        if (state >= ResourceState.XARESOURCE_SUSPENDED && state <= ResourceState.XARESOURCE_ROLLBACKED)
            return states[state - 1];
        return "UNKNOWN STATE " + state;
    }

    /**
     * The name of an XAResource start or end flag.
     */
    public static String printFlag(int flag)
    {
        switch (flag) {
        case XAResource.TMNOFLAGS: return "TMNOFLAGS";
        case XAResource.TMJOIN: return "TMJOIN";
        case XAResource.TMRESUME: return "TMRESUME";
        case XAResource.TMSUCCESS: return "TMSUCCESS";
        case XAResource.TMFAIL: return "TMFAIL";
        case XAResource.TMSUSPEND: return "TMSUSPEND";
        default: return "0x" + Integer.toHexString(flag);
        }
    }

    public static String printStatus(Status status)
    {
        return status == null ? "null" : statuses[status.value()];
    }

    /**
     * The XID of branch bqualIndex of coord's transaction, or null when coord
     * has no transaction id.
     */
    public static XID getXID(Coordinator coord, int bqualIndex)
    {
        if (coord == null)
            return null;
        otid_t otid;
        try {
            otid = ((CoordinatorOperations) coord).get_txcontext().current.otid;
        } catch (Unavailable e) {
            return null;
        }
        return new XID(otid.formatID, otid.tid, XID.intToBytes(bqualIndex));
    }
}
