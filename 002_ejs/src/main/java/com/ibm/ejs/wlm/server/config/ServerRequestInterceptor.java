package com.ibm.ejs.wlm.server.config;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.RequestHolder;
import com.ibm.CORBA.iiop.RequestInterceptor;
import com.ibm.CORBA.iiop.ServerExceptionRI;
import com.ibm.CORBA.iiop.ServerFlow;
import com.ibm.CORBA.iiop.ServerMarshaledDataRI;
import com.ibm.CORBA.iiop.ServerNonMarshaledDataRI;
import com.ibm.ejs.oa.Utility;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.wlm.client.config.ConfigInfoManager;
import com.ibm.ejs.wlm.client.config.ServerGroup;
import com.ibm.ejs.wlm.util.RIHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.omg.CORBA.SystemException;

/**
 * This interceptor sits in the server.
 * It sends the server group information back to the client when the
 * epoch received in the service context is older than the current one.
 */

public class ServerRequestInterceptor extends RequestInterceptor 
                                      implements ServerMarshaledDataRI,
                                      ServerNonMarshaledDataRI,
                                      ServerExceptionRI
{
  private static final TraceComponent tc
          = Tr.register(ServerRequestInterceptor.class);

  //
  // Singleton instance
  private static ServerRequestInterceptor instance = null;

  private String sgName;

  /**
   * Private; the single instance is built through initialize().
   */
  private ServerRequestInterceptor(ORB orb) {
    super(orb);
  }

  public static ServerRequestInterceptor initialize(ORB orb,
						    String sgName) {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "initialize {0} {1}", new Object[] { orb, sgName } );
    }

    if (instance == null) {
      instance = new ServerRequestInterceptor(orb);
    }

    // Replaced on every call, even when the instance already exists, so the last caller's group
    // name wins.
    instance.sgName = sgName;
    
    if (tc.isEntryEnabled()) {
      Tr.exit(tc, "initialize", instance);
    }

    return instance;
  }

  public static ServerRequestInterceptor getInstance() {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "getInstance");
      Tr.exit(tc, "getInstance", instance);
    }
    return instance;
  }

  /**
   * Only traces the call.
   * @param rh the request holder
   */

  public void server_demarshalled_request(RequestHolder rh) throws SystemException {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "server_demarshalled_request");
      Tr.exit(tc, "server_demarshalled_request");
    }
  }

  /**
   * Sends the server group information back if the client needs it.
   *
   * @param rh the request holder
   */
  
  public void server_unmarshalled_response(RequestHolder rh) throws SystemException {

    if (tc.isEntryEnabled()) {

      Tr.entry(tc, "server_unmarshalled_response");
    }
    // Hooked on normal replies and on both exception paths, so any reply can carry newer group
    // information.
    sendSGInfoBackIfRequired(rh);
    if (tc.isEntryEnabled()) {
      Tr.exit(tc, "server_unmarshalled_response");
    }
  }

  /**
   * Only traces the call.
   * @param rh the request holder
   */

  public void server_undemarshalled_request(RequestHolder rh) throws SystemException {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "server_undemarshalled_request");
      Tr.exit(tc, "server_undemarshalled_request");
    }
  }

  /**
   * Only traces the call.
   * @param rh the request holder
   */
  public void server_marshalled_response(RequestHolder rh) throws SystemException {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "server_marshalled_response");
      Tr.exit(tc, "server_marshalled_response");
    }
  }

  /**
   * Called when a user exception is about to be sent to the client;
   * sends the server group information back if the client needs it.
   *
   * @param rh the request holder
   */
  public void server_user_exception(RequestHolder rh) {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "server_user_exception");
    }

    sendSGInfoBackIfRequired(rh);

    if (tc.isEntryEnabled()) {
      Tr.exit(tc, "server_user_exception");
    }
  }

  /**
   * Called when a system exception is about to be sent to the client;
   * sends the server group information back if the client needs it.
   *
   * @param rh the request holder
   * @param sf the server flow
   */
  public void server_system_exception(RequestHolder rh, ServerFlow sf) {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "server_system_exception");
    }

    sendSGInfoBackIfRequired(rh);

    if (tc.isEntryEnabled()) {
      Tr.exit(tc, "server_system_exception");
    }
  }


  /*****************************************************************/

  private void sendSGInfoBackIfRequired(RequestHolder rh) {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "sendSGInfoBackIfRequired");
    }

    // No service context means the client sent no epoch, so nothing is sent back.
    byte[] data = RIHelper.getServiceContext(rh);
    if (data != null) {
      // epoch of the server group info known by the client
      int epoch = Utility.bytesToInt(data, 0);

      ConfigInfoManager cim = null;
      try {
	cim = ConfigInfoManager.getInstance();
      } catch (Exception e) {
	Tr.fatal(tc, "Configuration information manager was not initialized in the server_marshalled_response method");
	RIHelper.removeServiceContext(rh);
	if (tc.isEntryEnabled()) {
	  Tr.exit(tc, "sendSGInfoBackIfRequired");
	}
	return;
      }

      ServerGroup sg = cim.lookupServerGroup(sgName);
      // A group not yet known here is created, but nothing is sent this time; the epoch context is
      // stripped from the reply.
      if (sg == null) {
	sg = cim.findOrCreateServerGroup(sgName, true);
	if (sg == null) {
	  Tr.warning(tc, "Cannot not get server group information in the sendSGInfoBackIfRequired method");
	}
	RIHelper.removeServiceContext(rh);
	if (tc.isEntryEnabled()) {
	  Tr.exit(tc, "sendSGInfoBackIfRequired");
	}
	return;
      }

      int currentEpoch = sg.getEpoch();
      // Only a strictly newer server epoch triggers a send, e.g. server 5 against client 4; an
      // equal or older server epoch just strips the context.
      if (currentEpoch > epoch) {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream(baos);

	try {
	  // The serialized group replaces the epoch bytes in the same service context.
	  sg.write(dos);
	  data = baos.toByteArray();

	  try {
	    RIHelper.resetServiceContext(rh, data);
	  } catch (Exception ex) {
	    Tr.warning(tc, "Cannot not find a service context in a list in the sendSGInfoBackIfRequired method");
	    // On failure the context is removed so the reply never echoes the client's epoch bytes.
	    RIHelper.removeServiceContext(rh);
	  }
	} catch (Exception ex) {
	  Tr.warning(tc, "Cannot not write server group configuration information in the sendSGInfoBackIfRequired method");
	  // A write failure also drops the context rather than send a partial group.
	  RIHelper.removeServiceContext(rh);
	}
	
      } else {
	// remove the service context that contains epoch
	RIHelper.removeServiceContext(rh);
      }

      if (tc.isEntryEnabled()) {
	Tr.exit(tc, "sendSGInfoBackIfRequired");
      }

    }
    else {
      Tr.exit(tc, "sendSGInfoBackIfRequired");

    }

  }
}
