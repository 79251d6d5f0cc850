package com.ibm.ejs.wlm.util;

import com.ibm.CORBA.iiop.RequestHolder;

import org.omg.IOP.ServiceContext;

/**
 * Reads and changes the service context in which a client sends the epoch
 * of its server group information and the server sends newer information
 * back.
 */
public class RIHelper {

  // Id of that service context
  public static final int WLM_CONTEXT_ID = 0x574c4d00;

  /**
   * @return the data of the request's context, or null when it has none
   */
  public static byte[] getServiceContext(RequestHolder rh) {
    ServiceContext sc = rh.getServiceContext(WLM_CONTEXT_ID);
    return sc == null ? null : sc.context_data;
  }

  /**
   * Keeps the context off the reply.
   */
  public static void removeServiceContext(RequestHolder rh) {
    rh.removeServiceContext(WLM_CONTEXT_ID);
  }

  /**
   * Replaces the context's data; the reply carries the new data.
   */
  public static void resetServiceContext(RequestHolder rh, byte[] data) throws Exception {
    ServiceContext sc = rh.getServiceContext(WLM_CONTEXT_ID);
    if (sc == null) {
      throw new Exception("No service context " + WLM_CONTEXT_ID + " in the request");
    }
    sc.context_data = data;
  }
}
