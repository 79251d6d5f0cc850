package com.ibm.ejs.wlm.client.config;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Hashtable;

/**
 * Repository client of this process. The repository holds each server
 * group with its member servers.
 */
public class EJSRepositoryClient implements RepositoryClient {

  private static final TraceComponent tc = Tr.register(EJSRepositoryClient.class);

  // server group name -> ServerGroup, as the repository holds it
  private static Hashtable repository = new Hashtable();

  protected EJSRepositoryClient() {
  }

  /**
   * Makes the configuration information manager read its server groups
   * through a repository client.
   */
  public static void initialize() {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "initialize");
    }
    ConfigInfoManager.initialize(new EJSRepositoryClient());
    if (tc.isEntryEnabled()) {
      Tr.exit(tc, "initialize");
    }
  }

  /**
   * Adds a server to a group in the repository, creating the group if
   * needed.
   */
  public static void addServer(String sgName, String serverName) {
    synchronized (repository) {
      ServerGroup sg = (ServerGroup) repository.get(sgName);
      if (sg == null) {
        sg = new ServerGroup(sgName);
        repository.put(sgName, sg);
      }
      sg.addServer(serverName);
    }
  }

  public ServerGroup getServerGroup(String name) {
    return getServerGroupFromRepository(name);
  }

  /**
   * @return a copy of the repository's group, so a group known locally
   *         changes only through update; null when the repository has none
   */
  protected ServerGroup getServerGroupFromRepository(String name) {
    ServerGroup sg = (ServerGroup) repository.get(name);
    if (sg == null) {
      return null;
    }
    ServerGroup copy = new ServerGroup(name);
    copy.update(sg);
    return copy;
  }
}
