package com.ibm.ejs.jts.jts;

import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.otid_t;

/**
 * A resource that can only commit in one phase: it is delivered its outcome
 * through commit_one_phase, last of the transaction's resources.
 */
public interface OnePhaseResource extends Resource
{
    otid_t otid();

    /**
     * A one-phase resource that decides when it is registered whether it
     * takes part in one phase or in two.
     */
    public interface Conditional
    {
        boolean isOnePhase();
    }
}
