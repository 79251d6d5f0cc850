package com.ibm.ejs.wlm.client.config;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A server group: its member servers and the epoch, which grows each time
 * the membership changes.
 */
public class ServerGroup {

  private String name;
  private int epoch = 0;
  private Vector servers = new Vector();

  public ServerGroup(String name) {
    this.name = name;
  }

  public synchronized int getEpoch() {
    return epoch;
  }

  /**
   * Adds a member server; a new member starts a new epoch.
   */
  synchronized void addServer(String serverName) {
    if (!servers.contains(serverName)) {
      servers.addElement(serverName);
      epoch++;
    }
  }

  /**
   * Takes the members and the epoch of the given copy of this group.
   */
  public void update(ServerGroup sg) {
    Vector s;
    int e;
    synchronized (sg) {
      s = (Vector) sg.servers.clone();
      e = sg.epoch;
    }
    synchronized (this) {
      servers = s;
      epoch = e;
    }
  }

  /**
   * Writes the name, the epoch, the number of members and each member's name.
   */
  public synchronized void write(DataOutputStream dos) throws IOException {
    dos.writeUTF(name);
    dos.writeInt(epoch);
    dos.writeInt(servers.size());
    for (int i = 0; i < servers.size(); i++) {
      dos.writeUTF((String) servers.elementAt(i));
    }
    dos.flush();
  }
}
