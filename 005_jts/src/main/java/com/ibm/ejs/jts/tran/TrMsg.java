package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.Util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Queues outgoing message data per Application. An item sits in noReplyList while no reply is
 * promised and in willReplyList while willReplyCount is above zero. The methods below keep at most
 * one item per Application across the two lists.
 */
final class TrMsg implements TranTrace {

    private final static TraceComponent tc =
    Tr.register(TrMsg.class);

    TrMsgFormat formatter;
    final int TRMSG_DEFAULT_MSG_SIZE = 256;

    Hashtable willReplyList;
    Hashtable noReplyList;

    TrMsg() {
        formatter = new TrMsgFormat();
        willReplyList = new Hashtable();
        noReplyList = new Hashtable();
    }

    //------------------------------------------------------------------------
    //
    // Method: trmsg_WillReply.
    // Notify trmsg that the supplied application will wish to receive a reply.
    // The return value is a QUEUE_ITEM.
    //------------------------------------------------------------------------
    synchronized Object trmsg_WillReply(Application s) {
        QueueItem item;
        if (tc.isEntryEnabled())
            Tr.entry(tc, "trmsg_WillReply",
                         new Object[] { s, this });

        // Look for an item in the no-reply list

        if ((item = (QueueItem)noReplyList.remove(s)) != null) {
            // Data already packed for s is kept and now goes out with the reply instead of through
            // execute or an alarm.
            willReplyList.put(s, item);

        } else if ((item = (QueueItem)willReplyList.get(s)) == null) {
            willReplyList.put(s, item = new QueueItem(s));
        }

        // Each call must be matched by one trmsg_ReplyNow given the returned item as promise. The
        // item leaves willReplyList only when the count returns to zero.
        item.willReplyCount++;
        Tr.exit(tc, "trmsg_WillReply", item);
        return item;
    }

    //------------------------------------------------------------------------
    //
    // Method: trmsg_ReplyNow(Application s, Object promise).
    //
    // Notify trmsg that the supplied application should receive a reply.
    // If supplied, the promise indicates a promise was previously made
    // that we will reply.  If promise is non-null, it must be a value
    // returned by trmsg_WillReply().
    //
    // The return value is a data buffer contents, or null.
    //------------------------------------------------------------------------
    synchronized byte[] trmsg_ReplyNow(Application s,
                                       Object      promise) {
        if (tc.isEntryEnabled()) Tr.entry(tc, "trmsg_ReplyNow",
                                          new Object[] {
                                              s,
                                              (promise == null ?
                                               "freely" :
                                               "promised"),
                                              this
                                          });

        QueueItem item;
        Hashtable list;

        Util.Assert(s != null);

        // With no promise the count is left unchanged. An unpromised reply to an Application that
        // still owes promised replies takes the buffer and leaves the item in place.
        if ((item = (QueueItem)promise) == null) {
            if ((item = (QueueItem)(list = willReplyList).get(s)) == null &&
                (item = (QueueItem)(list = noReplyList   ).get(s)) == null) {
                Tr.exit(tc, "nothing");
                return null;
            }

        } else {
            list = willReplyList;
        }

        if (promise != null) {
            item.willReplyCount--;
        }

        // Retrieve the buffer contents

        byte[] c = item.buffer.contents();

        // If this was the last reply that was promised, then
        // remove it from its list

        if (item.willReplyCount == 0) {
            // With a promise, list is assumed to be willReplyList.
            list.remove(s);
        }

        // Otherwise, allocate a new data buffer in the item

        else {
            // Later replies start from an empty buffer so the same data is not returned twice.
            item.buffer = new TrBuff();
        }

        Tr.exit(tc, "trmsg_ReplyNow");
        // An empty buffer is reported as null, the same as having no item.
        return (c.length == 0 ? null : c);
    }

    //------------------------------------------------------------------------
    //
    // Method: lookup.
    // Remove and return an item from the no-reply list.
    // The return value is a QUEUE_ITEM.
    //------------------------------------------------------------------------
    synchronized QueueItem lookup(Application s) {
        return (QueueItem)noReplyList.remove(s);
    }

    //------------------------------------------------------------------------
    //
    // Method: SendLater.
    // The message described in the packet is packed into a buffer, the buffer
    // contents are queued to the site.  There may also be an alarm set to
    // deliver the message within a certain amount of time.
    //------------------------------------------------------------------------
    synchronized void SendLater(Site site, Trec rec, int msgType, int timeout) {
        Application s;
        QueueItem item;
        SiteAddress siteAddress;

        Util.Assert(site != null);
        Util.Assert(rec != null);
        // Only message types 1 and 2 may be queued for our own application
        Util.Assert(site.applId != rec.ourApplId() ||
            msgType == 1 ||
            msgType == 2);
        if (tc.isEntryEnabled()) Tr.entry(tc, "trmsg.SendLater",
                               new Object[] {
                                   site,
                                   rec,
                                   ("msgType = " + msgType),
                                   ("timeout = " + timeout),
                                   this
                               });

        // Find an existing item

        s = site.applId;

        // An item in willReplyList is reused, so this message rides in the buffer the promised
        // reply returns.
        if ((item = (QueueItem)noReplyList.get(s)) == null &&
            (item = (QueueItem)willReplyList.get(s)) == null) {
            noReplyList.put(s, item = new QueueItem(s));
        }

        // If no reply is promised for the item, make sure it has an
        // address and arrange for its delivery.

        if (item.willReplyCount == 0) {

            // If no address, compute one now

            if (item.address == null) {
                // Delivery is arranged only while no reply is promised; otherwise the data waits
                // for trmsg_ReplyNow. The address is chosen once per item and reused for later
                // messages.
                siteAddress = site.chooseAddress();
                if (siteAddress == null) {
                    // The message is not packed, and a newly created item stays in noReplyList
                    // with no serviceId, so execute skips it.
                    Tr.exit(tc, "no known address");
                    return;
                }

                item.serviceId = siteAddress.commService;
                item.address   = siteAddress.address;
            }

            // Set up an alarm (if required)

            if (timeout == 0) {
                // A zero timeout means delivery by execute at family unlock.
                rec.sendAtUnlock();

            } else if (item.tag == null) {
                // One alarm per item: while tag is set, later messages are appended to the same
                // buffer and leave with that alarm. The timer gets the Application as context,
                // which MsgTimeout.timeout casts back. The delay is relative and is posted at
                // unlock.
                item.tag = rec.service.trtimer.add(
                    site.applId, timeout, new MsgTimeout());
                rec.setAlarmAtUnlock();
            }
        }

        // Appends to item.buffer, which may already hold earlier messages for this site.
        formatter.PackMsg(item.buffer, msgType, rec, null, site, null, null);
        Tr.exit(tc, "trmsg.SendLater");
    }

    boolean isDataQueued(Site site) {
        return true;
    }

    //------------------------------------------------------------------------
    //
    // Method: SendNow.
    // The message described in the packet is packed into a buffer, the buffer
    // contents are copied out.  Any pending message held for the specified
    // site is taken off the queue and sent along with it.
    //------------------------------------------------------------------------
    synchronized byte[] SendNow(Site site, Trec rec, int msgType) {
        Application s = (site == null ? null : site.applId);
        QueueItem   item;
        TrBuff      buffer = null;

        Tr.entry(tc, "trmsg.SendNow", this);

        // If a site was specified, look for a queued item.

        if (s != null && (item = (QueueItem)noReplyList.remove(s)) != null) {
            // The queued buffer is reused, so pending data leaves ahead of the new message in one
            // buffer. A later alarm for this site then finds nothing through lookup.
            buffer = item.buffer;
        }

        // Allocate a new buffer if necessary.

        if (buffer == null) {
            buffer = new TrBuff();
        }

        // Pack the message.

        formatter.PackMsg(buffer, msgType, rec, null, site, null, null);
        // PackMsg must have written something.
        Util.Assert(buffer.validSize() != 0);

        // Make a copy of the contents to return to the caller.

        Tr.exit(tc, "trmsg.SendNow");
        return buffer.contents();
    }

    //------------------------------------------------------------------------
    //
    // Method: execute (called at unlock time).
    // This function delivers any messages that are currently queued.
    //------------------------------------------------------------------------
    public void execute() {
        // Take the current no-reply list as the delivery list, so that the
        // lists can not be modified while it is being processed.
        Hashtable list = getDeliveryList();
        QueueItem item;

        Tr.entry(tc, "trmsg.execute", this);

        // Sending runs outside the monitor on the detached list. Messages queued meanwhile go to
        // the new noReplyList and wait for the next execute or alarm. Items without a serviceId
        // are dropped with the old list.
        for (Enumeration r = list.elements(); r.hasMoreElements(); ) {
            item = (QueueItem)r.nextElement();

            // Send the message if a communication service was stored
            // in the queue item.

            if (item.serviceId != null) {
                item.serviceId.actions.send(
                    item.applId, item.address, item.buffer.contents());
            }
        }

        Tr.exit(tc, "trmsg.execute");
    }

    //------------------------------------------------------------------------
    //
    // Reset the delivery lists and return the old one.
    //------------------------------------------------------------------------
    private synchronized Hashtable getDeliveryList() {
        Hashtable list = noReplyList;
        noReplyList = new Hashtable();
        return list;
    }

    //------------------------------------------------------------------------
    //
    // Class: QueueItem
    //------------------------------------------------------------------------
    class QueueItem {
	Application	applId;
	TrComm		serviceId;
	Address 	address;
	Object		tag;
	int		willReplyCount;
	TrBuff		buffer;

	QueueItem(Application s) {
	    applId = s;
	    address = null;
	    serviceId = null;
	    buffer = new TrBuff();
	    tag = null;
	    willReplyCount = 0;
	}
    }

    //------------------------------------------------------------------------
    //
    // Class: MsgTimeout
    //------------------------------------------------------------------------
    class MsgTimeout implements TimeoutInterface {
        public void timeout(Object context) {
            Application s = (Application)context;
            byte[] contents;
            QueueItem item;

            if (tc.isEntryEnabled())
                Tr.entry(tc, "trmsg.MsgTimeout.timeout", new Object[] { s, this });

            // Remove any queued message, and retrieve the data

            if ((item = lookup(s)) != null) {
                // lookup removes the item, so data already sent by execute or SendNow is not sent
                // again. An empty buffer or an unknown address means nothing is sent.
                contents = item.buffer.contents();
                if (contents.length != 0 && item.address != null) {
                    item.serviceId.actions.send(
                        item.applId, item.address, contents);
                }
            }

            Tr.exit(tc, "trmsg.MsgTimeout.timeout");
        }
    }
}
