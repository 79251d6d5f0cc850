// Stands in for the old-style CORBA skeleton of CosTransactions::SubtransactionAwareResource, which the served ORB jars lack.
package org.omg.CosTransactions;

import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * The two subtransaction operations are handled here, commit_subtransaction reading its
 * Coordinator first; every other name goes to _ResourceImplBase.dispatch.
 */
public abstract class _SubtransactionAwareResourceImplBase extends ObjectImpl
    implements SubtransactionAwareResource, InvokeHandler
{
    private static final String[] __ids = {
        "IDL:omg.org/CosTransactions/SubtransactionAwareResource:1.0",
        "IDL:omg.org/CosTransactions/Resource:1.0"
    };

    public String[] _ids()
    {
        return (String[]) __ids.clone();
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler rh)
    {
        if (method.equals("commit_subtransaction")) {
            commit_subtransaction(CoordinatorHelper.read(in));
            return rh.createReply();
        } else if (method.equals("rollback_subtransaction")) {
            rollback_subtransaction();
            return rh.createReply();
        }
        try {
            return _ResourceImplBase.dispatch(this, method, in, rh);
        } catch (UserException e) {
            return _ResourceImplBase.reply(e, rh);
        }
    }
}
