package com.ibm.ejs.jts.tran;

/**
 * A communication service that carries messages to other applications.
 */
class TrComm
{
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
}
