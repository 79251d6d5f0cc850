package com.ibm.ejs.jts.jts;

import com.ibm.ejs.jts.tran.Transaction;

import org.omg.CORBA.LocalObject;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.Terminator;

/**
 * The Control of one transaction; it hands back the same Coordinator and
 * Terminator each time.
 */
public class ControlImpl extends LocalObject implements Control
{
    final CoordinatorImpl coord;
    final TerminatorImpl term;

    ControlImpl(Transaction t)
    {
        coord = new CoordinatorImpl(t);
        term = new TerminatorImpl(coord);
    }

    public Terminator get_terminator()
    {
        return term;
    }

    public Coordinator get_coordinator()
    {
        return coord;
    }
}
