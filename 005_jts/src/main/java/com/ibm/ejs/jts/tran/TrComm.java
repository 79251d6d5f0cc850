package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * A communication service that carries messages to other applications:
 * the transaction services of other servers, reached over the ORB.  The
 * address of a service is the stringified reference of its receiver; on
 * an ORB with a persistent server id the reference outlives a restart.
 * The transaction data of a call goes with it in an envelope: the
 * sender's identity and address, then the messages.
 */
public class TrComm
{
  private static final TraceComponent tc = Tr.register(TrComm.class);
  private static final String TYPE = "IDL:com/ibm/ejs/jts/tran/TrComm:1.0";

  /**
   * Sends data; set by the transport that owns the service.
   */
  Actions actions;

  /**
   * The transport always sends a reply to an incoming call.
   */
  boolean locallyAlwaysSendsReply;

  /**
   * Replies come back on the address the call went to.
   */
  boolean locallyPromisedToMatchReplies;

  interface Actions
  {
    void send(Application destination, Address address, byte[] data);
  }

  private final Tran service;
  private final ORB orb;
  private final Hashtable addresses = new Hashtable();
  private final Vector queue = new Vector();
  private final OrbAddress self;

  /**
   * Start the receiver of service on orb; what the service queues for a
   * peer is sent by a thread of its own.
   */
  public TrComm(TransactionService service, ORB orb)
  {
    this.service = (Tran) service;
    this.orb = orb;
    locallyAlwaysSendsReply = true;
    actions = new Actions() {
      public void send(Application destination, Address address, byte[] data)
      {
        final OrbAddress to = (OrbAddress) address;
        synchronized (queue) {
          queue.addElement(new Object[] { to, data });
          if (to.sending)
            return;
          to.sending = true;
        }
        // each peer has a sender of its own, so one that does not answer holds up no other
        Thread sender = new Thread("TrComm") {
          public void run() { sendQueued(to); }
        };
        sender.setDaemon(true);
        sender.start();
      }
    };
    try {
      POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
      POA poa = root;
      if (((com.sun.corba.ee.spi.orb.ORB) orb).getORBData().getPersistentServerIdInitialized())
        poa = root.create_POA("TrComm", root.the_POAManager(), new Policy[] {
          root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT),
          root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID) });
      root.the_POAManager().activate();
      Receiver receiver = new Receiver();
      if (poa == root)
        self = address(orb.object_to_string(root.servant_to_reference(receiver)));
      else {
        poa.activate_object_with_id(Util.byteArray("TrComm"), receiver);
        self = address(orb.object_to_string(poa.id_to_reference(Util.byteArray("TrComm"))));
      }
    } catch (Exception e) {
      throw new org.omg.CORBA.INITIALIZE("Cannot start the transaction receiver: " + e);
    }
    // the process ends once the messages its transactions queued have left, or a peer that
    // has ended or does not answer has held it for a few seconds
    Runtime.getRuntime().addShutdownHook(new Thread("TrComm") {
      public void run()
      {
        TrComm.this.service.trmsg.execute();
        long end = System.currentTimeMillis() + 5000;
        synchronized (queue) {
          for (long left; !queue.isEmpty() && (left = end - System.currentTimeMillis()) > 0; )
            try { queue.wait(left); } catch (InterruptedException e) { return; }
        }
      }
    });
    Tr.event(tc, "TrComm", self.ior);
  }

  /**
   * The transaction data to go with an outgoing call made in t, or null
   * for none.
   */
  public byte[] beginRPC(Transaction t)
  {
    TransactionRecord rec = (TransactionRecord) t;
    if (!rec.lockFamily())
      return null;
    byte[] data = rec.event_BeginRPC(this, null, null, self);
    rec.unlockFamily();
    return data == null ? null : envelope(data);
  }

  /**
   * The reply to a call made in t came back, with the envelope of the
   * callee's transaction data or null for none.
   */
  public void endRPC(Transaction t, byte[] envelope)
  {
    TransactionRecord rec = (TransactionRecord) t;
    if (envelope == null) {
      if (rec.lockFamily()) {
        rec.event_RPCCanceled(null);
        rec.unlockFamily();
      }
      return;
    }
    receive(envelope, rec);
  }

  /**
   * A call arrived with the envelope of the caller's transaction data: the
   * transaction here that takes part in the caller's, active for the call,
   * or null when it may not take part.
   */
  public Transaction requestArrived(byte[] envelope)
  {
    return receive(envelope, null);
  }

  /**
   * The envelope of t's transaction data to go with the reply of a call
   * that arrived with envelope, or null for none.
   */
  public byte[] rpcLeaves(Transaction t, byte[] envelope)
  {
    TransactionRecord rec = (TransactionRecord) t;
    try {
      TrBuffUnpack buff = new TrBuffUnpack(envelope, service, null, true);
      Application caller = buff.unpackApplId();
      Address callerAddress = address(Util.toString(buff.unpackBytes()));
      if (!rec.lockFamily())
        return null;
      byte[] data = rec.event_RPCLeaves(this, caller, callerAddress, self);
      rec.unlockFamily();
      return data == null ? null : envelope(data);
    } catch (Exception e) {
      Tr.warning(tc, "Cannot reply with transaction data: {0}", e);
      return null;
    }
  }

  private byte[] envelope(byte[] data)
  {
    TrBuff buff = new TrBuff();
    buff.packApplId(service.self());
    buff.packBytes(Util.byteArray(self.ior));
    buff.packBytes(data);
    return buff.contents();
  }

  /**
   * Unpack the messages of an envelope; a reply is to a call made in rec.
   */
  private Transaction receive(byte[] envelope, Trec rec)
  {
    try {
      TrBuffUnpack buff = new TrBuffUnpack(envelope, service, null, true);
      Application source = buff.unpackApplId();
      Address sourceAddress = address(Util.toString(buff.unpackBytes()));
      return service.trmsg.formatter.UnpackMsgs(service, this, source, sourceAddress, self,
                                                buff.unpackBytes(), rec);
    } catch (Exception e) {
      Tr.warning(tc, "Cannot unpack transaction data: {0}", e);
      return null;
    }
  }

  private OrbAddress address(String ior)
  {
    synchronized (addresses) {
      OrbAddress a = (OrbAddress) addresses.get(ior);
      if (a == null)
        addresses.put(ior, a = new OrbAddress(ior));
      return a;
    }
  }

  /**
   * Send what is queued for to, in order, until nothing is left for it.
   */
  private void sendQueued(OrbAddress to)
  {
    while (true) {
      Object[] item = null;
      synchronized (queue) {
        for (int i = 0; item == null && i < queue.size(); i++)
          if (((Object[]) queue.elementAt(i))[0] == to)
            item = (Object[]) queue.elementAt(i);
        if (item == null) {
          to.sending = false;
          return;
        }
      }
      InputStream reply = null;
      try {
        if (to.target == null)
          to.target = (ObjectImpl) orb.string_to_object(to.ior);
        OutputStream out = to.target._request("message", true);
        byte[] data = envelope((byte[]) item[1]);
        out.write_long(data.length);
        out.write_octet_array(data, 0, data.length);
        reply = to.target._invoke(out);
      } catch (SystemException e) {
        // retransmits follow from the protocol's timeouts
        Tr.event(tc, "Cannot send to " + to.ior, e);
      } catch (org.omg.CORBA.portable.ApplicationException e) {
        reply = e.getInputStream();
        Tr.event(tc, "Cannot send to " + to.ior, e);
      } catch (org.omg.CORBA.portable.RemarshalException e) {
        Tr.event(tc, "Cannot send to " + to.ior, e);
      } finally {
        synchronized (queue) {
          queue.removeElement(item);
          queue.notifyAll();
        }
        if (to.target != null)
          to.target._releaseReply(reply);
      }
    }
  }

  static final class OrbAddress implements Address
  {
    final String ior;
    ObjectImpl target;
    boolean sending;

    OrbAddress(String ior) { this.ior = ior; }
  }

  /**
   * Takes the messages other services send here.
   */
  private class Receiver extends Servant implements InvokeHandler
  {
    public String[] _all_interfaces(POA poa, byte[] objectId)
    {
      return new String[] { TYPE };
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler rh)
    {
      byte[] data = new byte[in.read_long()];
      in.read_octet_array(data, 0, data.length);
      receive(data, null);
      return rh.createReply();
    }
  }
}
