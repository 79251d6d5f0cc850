package com.ibm.ejs.wlm.client.config;

/**
 * Reads server groups from the repository.
 */
public interface RepositoryClient {

  /**
   * @return the repository's copy of the named server group, or null when
   *         the repository has none
   */
  public ServerGroup getServerGroup(String name);
}
