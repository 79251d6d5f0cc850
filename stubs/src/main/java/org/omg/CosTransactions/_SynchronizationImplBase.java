// Stands in for the old-style CORBA skeleton of CosTransactions::Synchronization, which the served ORB jars lack.
package org.omg.CosTransactions;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Both operations reply empty; after_completion reads a Status first, and any other operation name
 * raises BAD_OPERATION.
 */
public abstract class _SynchronizationImplBase extends ObjectImpl
    implements Synchronization, InvokeHandler
{
    private static final String[] __ids = {
        "IDL:omg.org/CosTransactions/Synchronization:1.0",
        "IDL:omg.org/CosTransactions/TransactionalObject:1.0"
    };

    public String[] _ids()
    {
        return (String[]) __ids.clone();
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler rh)
    {
        if (method.equals("before_completion")) {
            before_completion();
        } else if (method.equals("after_completion")) {
            after_completion(StatusHelper.read(in));
        } else {
            throw new BAD_OPERATION(0, CompletionStatus.COMPLETED_MAYBE);
        }
        return rh.createReply();
    }
}
