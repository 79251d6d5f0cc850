/*
 * Wraps a remote performance service for one server and one named group. setGroup queries the
 * group, wraps the result in a versioned group held in allData, and keeps its first member as
 * serverData when that member is itself versioned; getRef, members and getGroup read from
 * serverData. refresh fetches new values for the stored group name and merges them into allData,
 * so it works only after the three-argument constructor has set both the name and allData.
 */
package com.ibm.ejs.perf.client;

import com.ibm.ejs.perf.value.PerfValueVersionedGroup;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.beans.EpmService;
import com.ibm.ejs.sm.beans.Server;
import com.ibm.ejs.sm.exception.OpException;

import java.rmi.RemoteException;
import java.util.Enumeration;

public class PerfClientGroup {

  private static TraceComponent tc = Tr.register(PerfClientGroup.class);

  private EpmService proxy;

  private String groupName;

  public PerfVersionedGroup allData;

  public PerfVersionedGroup serverData;

  private Server server;

  public PerfClientGroup( EpmService proxy, Server server, String group)
  {
    this(proxy, server);
    groupName = group;

    setGroup( group );
  }

  public PerfClientGroup( EpmService proxy, Server server )
  {
    this.proxy = proxy;
    this.server = server;
  }

  /**
   * Returns null when the remote call throws or yields anything but a PerfGroup; otherwise allData
   * is replaced, and serverData is assigned only when the first member of the new group is itself
   * a PerfVersionedGroup.
   */
  public PerfVersionedGroup setGroup(String group)
  {
    PerfValue val;

    try {
      val = proxy.query( server, group);

      if ( val == null || !(val instanceof PerfGroup) )
      {
        return null;
      }

    } catch (RemoteException e) {
      Tr.exit(tc, "setGroup: " + false + ".  RemoteException", e);
      return null;
    } catch (OpException e) {
      Tr.exit(tc, "setGroup: " + false + ".  OpException", e);
      return null;
    }

    allData = new PerfValueVersionedGroup ( (PerfGroup) val );

    PerfValue first = allData.firstMember();

    if (first != null && first instanceof PerfVersionedGroup)
    {
      serverData = (PerfVersionedGroup) first;
    }

    return serverData;
  }

  public Enumeration members ( )
  {
    return serverData.members();
  }

  public synchronized PerfVersioned getRef( String name )
  {
    Tr.entry(tc, "getRef.  Name ", name);

    if (serverData == null) 
    {
      return null;
    }

    return (PerfVersioned)(serverData.find (name) );
  }

  public PerfGroup getGroup()
  {
    return serverData;
  }

  /**
   * Uses get rather than query, and returns false without any remote call when the two-argument
   * constructor was used, because groupName and allData stay null in that case.
   */
  public boolean refresh()
  {
    Tr.entry(tc, "refresh");

    if (groupName == null || allData == null)
    {
      return false;
    }

    try {
      PerfValue result = proxy.get( server, groupName );
      allData.update( result );

    } catch (RemoteException e) {
      Tr.exit(tc, "refresh: " + false + ".  RemoteException " + e);
      return false;
    } catch (OpException e) {
      Tr.exit(tc, "refresh: " + false + ".  OpException " + e);
      return false;
    }

    Tr.exit(tc, "refresh: " + true);
    return true;

  }
}
