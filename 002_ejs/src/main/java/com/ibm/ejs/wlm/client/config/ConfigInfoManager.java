package com.ibm.ejs.wlm.client.config;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Hashtable;

/**
 * Holds the server groups known in this process, read through a
 * repository client.
 */
public class ConfigInfoManager {

  private static final TraceComponent tc = Tr.register(ConfigInfoManager.class);

  //
  // Singleton instance
  private static ConfigInfoManager instance = null;

  private RepositoryClient repositoryClient;

  // server group name -> ServerGroup
  private Hashtable serverGroups = new Hashtable();

  private ConfigInfoManager(RepositoryClient rc) {
    repositoryClient = rc;
  }

  /**
   * Builds the manager, reading through the given client; later calls keep
   * the first manager.
   */
  static synchronized void initialize(RepositoryClient rc) {
    if (instance == null) {
      instance = new ConfigInfoManager(rc);
    }
  }

  /**
   * @return the manager
   * @exception Exception if no repository client has initialized it yet
   */
  public static synchronized ConfigInfoManager getInstance() throws Exception {
    if (instance == null) {
      throw new Exception("Configuration information manager is not initialized");
    }
    return instance;
  }

  /**
   * @return the server group known here by that name, or null
   */
  public ServerGroup lookupServerGroup(String name) {
    return (ServerGroup) serverGroups.get(name);
  }

  /**
   * Returns the group known here by that name; otherwise builds it, from the
   * repository when fromRepository is true (null when the repository has
   * none), else as an empty group, and keeps it.
   */
  public synchronized ServerGroup findOrCreateServerGroup(String name, boolean fromRepository) {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "findOrCreateServerGroup", new Object[] { name, new Boolean(fromRepository) });
    }

    ServerGroup sg = lookupServerGroup(name);
    if (sg == null) {
      sg = fromRepository ? repositoryClient.getServerGroup(name) : new ServerGroup(name);
      if (sg != null) {
        serverGroups.put(name, sg);
      }
    }

    if (tc.isEntryEnabled()) {
      Tr.exit(tc, "findOrCreateServerGroup", sg);
    }
    return sg;
  }
}
