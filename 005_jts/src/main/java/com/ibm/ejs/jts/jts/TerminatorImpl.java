/*
 * Forwards commit and rollback to the coordinator it was built with. ControlImpl makes one per
 * transaction, and Current ends the thread's transaction through it.
 */
package com.ibm.ejs.jts.jts;

import org.omg.CORBA.LocalObject;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.Terminator;

/**
 * Ends the transaction of its coordinator.
 */
class TerminatorImpl extends LocalObject implements Terminator
{
    private final CoordinatorImpl coord;

    TerminatorImpl(CoordinatorImpl coord)
    {
        this.coord = coord;
    }

    public void commit(boolean reportHeuristics) throws HeuristicMixed, HeuristicHazard
    {
        coord.commit(reportHeuristics);
    }

    public void rollback()
    {
        coord.rollback();
    }
}
