package com.ibm.ejs.wlm.server.config;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.wlm.client.config.ConfigInfoManager;
import com.ibm.ejs.wlm.client.config.EJSRepositoryClient;
import com.ibm.ejs.wlm.client.config.RepositoryClient;
import com.ibm.ejs.wlm.client.config.ServerGroup;

import java.util.Properties;

/**
 * Server side repository client which periodically refreshes the
 * information of the containing server group.
 * 
 */

public class EJSServerRepositoryClient extends EJSRepositoryClient {

  private static final TraceComponent tc
          = Tr.register(EJSServerRepositoryClient.class);
	
  // 
  // Number of seconds after which the server group info will be
  // refreshed
  private int refreshInterval;

  //
  // Server group name
  private String sgName;

  // 
  // Thread which calls refresh method periodically
  private RefreshThread refreshThread;

  //
  // Singleton instance
  private static EJSServerRepositoryClient instance = null;

  /**
   * This constructor will be invoked by initialize()
   * 
   */

  private EJSServerRepositoryClient(Properties p) {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "EJSServerRepositoryClient", p);
    }

    // An Integer or a String; a missing key gives NullPointerException.
    refreshInterval = Integer.parseInt(p.get("com.ibm.ejs.wlm.RefreshInterval").toString());
    sgName = (String) (p.get("com.ibm.ejs.wlm.ContainingServerGroup"));
    if (sgName == null) {
      Tr.fatal(tc, "No server group name was specified in the EJSServerRepositoryClient constructor");
    }

    try {
      refreshThread = new RefreshThread(this);
    }
    catch (Exception ex) {
      Tr.fatal(tc, "Cannot not start a refresh thread in the EJSServerRepositoryClient constructor {0}", new Object[] { ex });
    }

    refreshThread.start();

    if (tc.isEntryEnabled()) {
      Tr.exit(tc, "EJSServerRepositoryClient");
    }
  }

  /**
   * This method will build, if necessary, and return the singleton
   * repository client instance.
   *
   * @return the singleton repository client associated with the current process
   */
  
  public static RepositoryClient initialize(Properties p) {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "initialize", p);
    }

    // Only the first call builds the client; later calls return it and ignore their properties.
    if (instance == null) {
      EJSRepositoryClient.initialize();
      instance = new EJSServerRepositoryClient(p);
    }

   if (tc.isEntryEnabled()) {
      Tr.exit(tc, "initialize", instance);
    }

    return instance;
  }
  


  // 
  // Thread which periodically calls the refresh method
  static class RefreshThread extends Thread {
    private EJSServerRepositoryClient outer;

    RefreshThread(EJSServerRepositoryClient oo) throws Exception{
      outer = oo;
      if (tc.isEntryEnabled()) {
        Tr.entry(tc, "RefreshThread");
      }

      this.setName("SGInfoRefreshThread");

      // Daemon, so the endless refresh loop never keeps the JVM from exiting.
      this.setDaemon(true);

      if (tc.isEntryEnabled()) {
        Tr.exit(tc, "RefreshThread");
      }
    }


    public void run() {
      // let the initialization finish.
      try {
	// The thread is started from inside the constructor, so it waits a second for initialize() to
	// finish first.
	Thread.sleep(1000);
      } catch(Exception e) {}
    
      while (true) {
	try {
	  outer.refresh();
	} catch (Exception e) {
	  Tr.debug(tc, new StringBuffer("exception ").append(e).append(" in refresh.").toString());
	  e.printStackTrace();
	}
	try {
	  // Seconds to milliseconds, e.g. 30 becomes 30000; the int product stays valid only up to
	  // 2147483 seconds.
	  Thread.sleep(outer.refreshInterval * 1000);
	} catch(Exception e) { }
      }
    }
  }

  void refresh() {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "refresh");
    }

    ConfigInfoManager cim = null;
    try {
      // If the manager is not available yet, this round is skipped and the loop tries again after
      // the next sleep.
      cim = ConfigInfoManager.getInstance();
    } catch (Exception e) {
     if (tc.isEntryEnabled()) {
       Tr.exit(tc, "refresh");
     }
     return;
   }


    // A group unknown locally is created; a known one is updated in place from the repository
    // copy.
    ServerGroup sg = cim.lookupServerGroup(sgName);
    if (sg == null) {
      sg = cim.findOrCreateServerGroup(sgName, true);
    } else {
      ServerGroup sgNew = getServerGroupFromRepository(sgName);
      sg.update(sgNew);
    }

    if (tc.isEntryEnabled()) {
      Tr.exit(tc, "refresh");
    }

    return;
  }
  
	
	  
}
