/*
 * Adds a client and a server request interceptor to an ORB. On the client, a call made inside a
 * transaction carries the data from beginRPC, and every reply, exception or other outcome hands
 * the reply's data to endRPC. On the server, requestArrived turns the incoming data into a local
 * Transaction. A weak map keeps one ControlImpl per such Transaction, so repeated calls share one
 * coordinator, and that control is resumed on the thread. When the reply leaves, the thread is
 * cleared and the data from rpcLeaves goes back with it.
 */
package com.ibm.ejs.jts.jts;

import com.ibm.ejs.jts.tran.Transaction;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.InvalidControl;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TransactionService;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Carries the transaction of a call to the server called, and back with
 * the reply, so that the transaction service there takes part in it under
 * the caller's.  An ORB takes it with the property
 * org.omg.PortableInterceptor.ORBInitializerClass.com.ibm.ejs.jts.jts.TransactionInterceptor.
 */
public class TransactionInterceptor extends LocalObject implements ORBInitializer
{
    private static final TraceComponent tc = Tr.register(TransactionInterceptor.class);

    /**
     * The Control of each transaction that came here with a call.
     */
    private static final Map controls = new WeakHashMap();

    public void pre_init(ORBInitInfo info)
    {
    }

    public void post_init(ORBInitInfo info)
    {
        try {
            info.add_client_request_interceptor(new Client());
            info.add_server_request_interceptor(new Server());
        } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName e) {
            // DuplicateName arises when an interceptor with the same name, TransactionClient or
            // TransactionServer, is already registered with the ORB.
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }

    /**
     * With request true it reads the incoming request's context on the server; with false, the
     * reply's context on the client. The ORB throws BAD_PARAM when the call carries no such
     * context, and that becomes null.
     */
    private static byte[] context(org.omg.PortableInterceptor.RequestInfo ri, boolean request)
    {
        try {
            return (request ? ((ServerRequestInfo) ri).get_request_service_context(TransactionService.value)
                    : ((ClientRequestInfo) ri).get_reply_service_context(TransactionService.value)).context_data;
        } catch (BAD_PARAM e) {
            return null;
        }
    }

    private static Transaction transaction()
    {
        ControlImpl c = (ControlImpl) Current.get_control();
        // Null when the thread has no transaction or the service was never started, in which case
        // calls go out without a context.
        return c == null || Jts.comm == null ? null : c.coord.t;
    }

    static class Client extends LocalObject implements ClientRequestInterceptor
    {
        public String name() { return "TransactionClient"; }
        public void destroy() { }
        public void send_poll(ClientRequestInfo ri) { }

        public void send_request(ClientRequestInfo ri)
        {
            Transaction t = transaction();
            if (t == null)
                return;
            byte[] data = Jts.comm.beginRPC(t);
            // A null from beginRPC stops the call from being sent at all.
            if (data == null)
                throw new TRANSACTION_ROLLEDBACK("The transaction cannot make a call");
            ri.add_request_service_context(new ServiceContext(TransactionService.value, data), true);
        }

        public void receive_reply(ClientRequestInfo ri)
        {
            Transaction t = transaction();
            // The call runs on the calling thread, so the same transaction is still there; the
            // reply data is null when the server attached none.
            if (t != null)
                Jts.comm.endRPC(t, context(ri, false));
        }

        public void receive_exception(ClientRequestInfo ri)
        {
            // Exceptions and other outcomes are handled as replies, so each beginRPC gets its
            // endRPC.
            receive_reply(ri);
        }

        public void receive_other(ClientRequestInfo ri)
        {
            receive_reply(ri);
        }
    }

    static class Server extends LocalObject implements ServerRequestInterceptor
    {
        public String name() { return "TransactionServer"; }
        public void destroy() { }
        public void receive_request_service_contexts(ServerRequestInfo ri) { }

        public void receive_request(ServerRequestInfo ri)
        {
            byte[] data = context(ri, true);
            // A call with no context, or arriving before the service is started, runs without a
            // transaction.
            if (data == null || Jts.comm == null)
                return;
            Transaction t = Jts.comm.requestArrived(data);
            if (t == null)
                throw new TRANSACTION_ROLLEDBACK("The transaction cannot take this call");
            ControlImpl c;
            // WeakHashMap holds its values strongly, and the control's coordinator refers to t.
            // Wrapping the value in a WeakReference keeps it from holding its own key, so the
            // entry can be dropped. The lock also makes concurrent calls of one transaction find a
            // single control.
            synchronized (controls) {
                WeakReference r = (WeakReference) controls.get(t);
                c = r == null ? null : (ControlImpl) r.get();
                if (c == null) {
                    controls.put(t, new WeakReference(c = new ControlImpl(t)));
                    // The subordinate callbacks are added only when a control is first made for
                    // the transaction.
                    c.coord.subordinate(c);
                }
            }
            Tr.event(tc, "receive_request", c.coord);
            try {
                // InvalidControl is ignored because c is always a ControlImpl, which resume
                // accepts.
                Current.resume(c);
            } catch (InvalidControl e) {
            }
        }

        public void send_reply(ServerRequestInfo ri)
        {
            byte[] data = context(ri, true);
            // Replies to calls that came without a transaction leave the thread untouched.
            if (data == null || Jts.comm == null)
                return;
            Transaction t = transaction();
            // The transaction is read before the thread is cleared, so the dispatch thread carries
            // nothing into its next request.
            Current.suspend();
            if (t == null)
                return;
            byte[] reply = Jts.comm.rpcLeaves(t, data);
            // When rpcLeaves returns null, the reply goes back without a transaction context.
            if (reply != null)
                ri.add_reply_service_context(new ServiceContext(TransactionService.value, reply), true);
        }

        public void send_exception(ServerRequestInfo ri)
        {
            // Exceptions and other outcomes clear the thread and send data back just as a normal
            // reply does.
            send_reply(ri);
        }

        public void send_other(ServerRequestInfo ri)
        {
            send_reply(ri);
        }
    }
}
