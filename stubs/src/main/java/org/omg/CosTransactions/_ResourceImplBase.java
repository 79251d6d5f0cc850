// Stands in for the old-style CORBA skeleton of CosTransactions::Resource, which the served ORB jars lack.
package org.omg.CosTransactions;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Only prepare writes a result, its Vote; the other four operations reply empty, and any other
 * name raises BAD_OPERATION. dispatch and reply are shared with
 * _SubtransactionAwareResourceImplBase.
 */
public abstract class _ResourceImplBase extends ObjectImpl
    implements Resource, InvokeHandler
{
    private static final String[] __ids = {
        "IDL:omg.org/CosTransactions/Resource:1.0"
    };

    public String[] _ids()
    {
        return (String[]) __ids.clone();
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler rh)
    {
        try {
            return dispatch(this, method, in, rh);
        } catch (UserException e) {
            return reply(e, rh);
        }
    }

    /**
     * Runs one Resource operation on target and writes its reply; null when
     * method is not one of them.
     */
    static OutputStream dispatch(Resource target, String method, InputStream in, ResponseHandler rh)
        throws UserException
    {
        if (method.equals("prepare")) {
            Vote v = target.prepare();
            OutputStream out = rh.createReply();
            VoteHelper.write(out, v);
            return out;
        } else if (method.equals("rollback")) {
            target.rollback();
        } else if (method.equals("commit")) {
            target.commit();
        } else if (method.equals("commit_one_phase")) {
            target.commit_one_phase();
        } else if (method.equals("forget")) {
            target.forget();
        } else {
            throw new BAD_OPERATION(0, CompletionStatus.COMPLETED_MAYBE);
        }
        return rh.createReply();
    }

    /**
     * The exception reply for one of the Resource user exceptions.
     */
    static OutputStream reply(UserException e, ResponseHandler rh)
    {
        OutputStream out = rh.createExceptionReply();
        if (e instanceof HeuristicMixed)
            HeuristicMixedHelper.write(out, (HeuristicMixed) e);
        else if (e instanceof HeuristicHazard)
            HeuristicHazardHelper.write(out, (HeuristicHazard) e);
        else if (e instanceof HeuristicCommit)
            HeuristicCommitHelper.write(out, (HeuristicCommit) e);
        else if (e instanceof HeuristicRollback)
            HeuristicRollbackHelper.write(out, (HeuristicRollback) e);
        else
            NotPreparedHelper.write(out, (NotPrepared) e);
        return out;
    }
}
