/*
 * Client-side cache of performance data gathered from several servers through one remote service.
 * add and remove change what the service monitors and merge or drop the returned values in
 * allData, a single versioned group for all servers. ServerData entries record, per server, its
 * group name and the group first merged for it. getRef and findRecursive search that group
 * locally. refresh and recursiveRefresh pull new values and are throttled by minDelayMilliseconds,
 * and a successful refresh notifies the registered ActionListeners. The public methods that read
 * or change this state are synchronized on the instance.
 */
package com.ibm.ejs.perf.client;

import com.ibm.ejs.perf.value.PerfValueVersionedGroup;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.beans.EpmService;
import com.ibm.ejs.sm.beans.RepositoryObject;
import com.ibm.ejs.sm.beans.Server;
import com.ibm.ejs.sm.exception.OpException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

public class PerfClientImpl implements PerfClient {

  private static TraceComponent tc = Tr.register(PerfClientImpl.class);

  /**
   * A refresh that comes within this many milliseconds of the last successful one of the same kind
   * is skipped, unless add has set newData since then.
   */
  private long minDelayMilliseconds = 3000;
  private long refreshRate = 30000;

  /**
   * Flat and recursive refreshes keep separate timestamps, so each is throttled on its own;
   * newData lifts the throttle for whichever refresh runs next.
   */
  private long lastRefreshTime;
  private long lastRecursiveRefreshTime;
  private boolean newData = false;

  protected java.util.Vector listeners = new java.util.Vector();

  private EpmService proxy;

  public PerfValueVersionedGroup allData = new PerfValueVersionedGroup();

  private Vector servers = new Vector();

  /**
   * Per-server record that is found by reference or by group name; serverGroup stays null until
   * the first add for this server returns data.
   */
  class ServerData
  {
     public Server server;
     public String name;
     public PerfValueVersionedGroup serverGroup;
     public long lastRetrieval;

     public ServerData(Server server)
     {
       this(server, null);
     }

     public ServerData(Server server, String name)
     {
       this.server = server;

       // With no name given, the group name is fetched from the service; any exception falls back
       // to "noName", so construction never fails.
       if (name == null)
       {
         try {
           this.name = proxy.getEpmGroup( server );
         } catch (Exception e) {
           Tr.debug(tc, "ServerData: using noName, getEpmGroup exception ", e);
           this.name = "noName";
         }
       }
       else
       {
         Tr.debug(tc, "ServerData: using name", name);
         this.name = name;
       }
     }
  }

  public PerfClientImpl(EpmService proxy) {
     this.proxy = proxy;
     allData.setName("allServers");
  }

  public long getMinDelayMilliseconds ( )
  {
    return minDelayMilliseconds;
  }

  /**
   * Returns the previous delay so a caller can restore it later.
   */
  public long setMinDelayMilliseconds ( long minDelay)
  {
    long prev = minDelayMilliseconds;
    minDelayMilliseconds = minDelay;

    return prev;
  }

  private ServerData serverAt(int i)
  {
    return (ServerData) servers.elementAt(i);
  }

  /**
   * Two-pass lookup: first by reference identity, then by the group name the service reports,
   * creating a new entry only when neither pass matches. Two distinct Server objects with the same
   * group name therefore share one entry. Returns null only when the remote name lookup throws.
   */
  private synchronized ServerData getServerData( Server server )
  {
    Tr.entry(tc, "getServerData");

    int i = 0;

    for (; i < servers.size(); i++)
    {
      ServerData curServer = serverAt(i);

      if (curServer.server == server) 
      {
        Tr.exit(tc, "getServerData: by ref", curServer.name);
        return curServer;
      }
    }

    String serverName;

    try {
      serverName = proxy.getEpmGroup( server );
    } catch (RemoteException e) {
      Tr.exit(tc, "getServerData: NULL -> getEpmGroup raised RemoteException: ", e);
      return null;
    } catch (OpException e) {
      Tr.exit(tc, "getServerData: NULL -> getEpmGroup raised OpException: ", e);
      return null;
    }

    for (i = 0; i < servers.size(); i++)
    {
      ServerData curServer = serverAt(i);

      if (curServer.name.compareTo(serverName) == 0)
      {
        Tr.exit(tc, "getServerData: by name ", curServer.name);
        return curServer;
      }
    }

    ServerData newEntry = new ServerData(server, serverName);
    servers.addElement(newEntry);

    Tr.exit(tc, "getServerData: new entry ", newEntry.name);
    return newEntry;
  }

  public synchronized PerfValue add( Server server, String name ) throws RemoteException, OpException
  {
    Tr.entry(tc, "add.  Name:", name);

    ServerData serverData = getServerData( server );

    if (serverData == null)
    {
      Tr.exit(tc, "add: null");
      return null;
    }
    Tr.debug(tc, "add: server", serverData.name);

    // Set before the remote call, so the next refresh skips the delay check even if this add
    // returns null or throws.
    newData = true;

    PerfValue query = proxy.add( server, name );

    if (query != null)
    {
      Tr.debug(tc, "add: query", query.getName());
      // The merged result is cast to PerfGroup here and to PerfValueVersionedGroup below, so
      // allData.add must return a versioned group.
      PerfGroup grp = (PerfGroup) allData.add(query);

      // Only the first group merged for this server is kept; later adds leave serverGroup
      // unchanged.
      if (serverData.serverGroup == null)
      {
        serverData.serverGroup = (PerfValueVersionedGroup) grp;
      }

      PerfValue res = grp.find(name);

      Tr.exit(tc, "add");
      return res;
    }

    return null;
  }

  /**
   * Resolves the object's server and then works on the fixed group "ejsResources"; the remove
   * overload below does the same.
   */
  public synchronized PerfValue add( RepositoryObject ro ) throws RemoteException, OpException{

    Server server = proxy.getROServer( ro );

    return this.add( server, "ejsResources" );
  }

  public synchronized PerfValue remove( Server server, String name ) throws RemoteException, OpException
  {
    Tr.entry(tc, "remove " + name);
    PerfValue val = proxy.remove( server, name );
    Tr.exit(tc, "remove");

    // The value the service reports as removed is the one dropped from the local cache.
    return allData.remove(val);
  }

  public synchronized PerfValue remove( RepositoryObject ro ) throws RemoteException, OpException{

    Server server = proxy.getROServer( ro );

    return this.remove( server, "ejsResources" );
  }

  /**
   * May make a remote call through getServerData when the server is not yet known by reference;
   * returns null when no group has been added for the server.
   */
  public synchronized PerfVersioned getRef( Server server, String name )
  {
    Tr.entry(tc, "getRef.  Name " + name);

    ServerData serverData = getServerData( server );

    if (serverData == null || serverData.serverGroup == null) 
    {
      return null;
    }
    Tr.exit(tc, "getRef");

    return (PerfVersioned)(serverData.serverGroup.find( name ) );
  }

  public synchronized PerfVersioned findRecursive( Server server, String name )
  {
    Tr.entry(tc, "findRecursive " + name);

    ServerData serverData = getServerData( server );

    if (serverData == null || serverData.serverGroup == null) 
    {
      return null;
    }

    // Searches nested groups as well, unlike getRef, which looks only at direct members.
    PerfVersioned res = (PerfVersioned)(serverData.serverGroup.findRecursive( name ) );

    Tr.entry(tc, "findRecursive");

    return res;
  }

  /**
   * Plain pass-through to the service; neither allData nor the refresh timestamps are touched.
   */
  public PerfValue get( Server server, String name ) throws RemoteException, OpException
  {
    return proxy.get( server, name );
  }

  public PerfValue getRecursive( Server server, String name ) throws RemoteException, OpException
  {
    return proxy.getRecursive( server, name );
  }

  public PerfValue query( Server server, String name ) throws RemoteException, OpException
  {
    return proxy.query( server, name );
  }

  public PerfValue queryRecursive( Server server, String name ) throws RemoteException, OpException
  {
    return proxy.queryRecursive( server, name );
  }

  public PerfValue getRoots( Server server ) throws RemoteException, OpException
  {
    return proxy.getRoots( server );
  }

  public String getEpmGroup( Server server ) throws RemoteException, OpException
  {
    return proxy.getEpmGroup( server );
  }

  /**
   * Example: with a delay of 3000, a last refresh at 10000 and no pending add, a call at 12500
   * gives 2500 <= 3000 and returns false without contacting the service, while a call at 13001
   * goes ahead. newData is cleared before the remote call, so a failing call still uses up the
   * flag. The timestamp and the notification happen only on success.
   */
  public synchronized boolean refresh()
  {
    Tr.entry(tc, "refresh");

    long curTime = System.currentTimeMillis();

    if (!newData && curTime - lastRefreshTime <= minDelayMilliseconds)
    {
      Tr.exit(tc, "refresh: (time short) " + false);
      return false;
    }

    newData = false;

    try {
      PerfValue result = proxy.get();
      Tr.debug(tc, "refresh: proxy returned", result.getName());
      allData.update( result );

      lastRefreshTime = curTime;

      notifyListeners();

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

  /**
   * Same throttle as refresh but with its own timestamp; it does not notify listeners.
   */
  public synchronized boolean recursiveRefresh()
  {
    Tr.entry(tc, "recursiveRefresh");

    long curTime = System.currentTimeMillis();

    if (!newData && curTime - lastRecursiveRefreshTime <= minDelayMilliseconds)
    {
      Tr.exit(tc, "recursiveRefresh: (time short) " + false);
      return false;
    }

    newData = false;

    try {
      allData.update( proxy.getRecursive() );
      lastRecursiveRefreshTime = curTime;

    } catch (RemoteException e) {
      Tr.exit(tc, "recursiveRefresh: " + false);
      return false;
    } catch (OpException e) {
      Tr.exit(tc, "recursiveRefresh: " + false);
      return false;
    }

    Tr.exit(tc, "recursiveRefresh: " + true);
    return true;
  }

  /**
   * Returns the cached value whether or not refresh ran, because refresh reports throttling and
   * failures only through its boolean, which is ignored here.
   */
  public synchronized PerfValue get() throws RemoteException, OpException
  {
    Tr.entry(tc, "get");
    refresh();
    PerfValue res = allData.getCurrentValue();

    Tr.exit(tc, "get");
    return res;
  }

  public synchronized PerfValue getRecursive() throws RemoteException, OpException
  {
    Tr.entry(tc, "getRecursive");
    recursiveRefresh();
    PerfValue res = allData.getCurrentValue();

    Tr.exit(tc, "getRecursive");
    return res;
  }

  public synchronized PerfValue query() throws RemoteException, OpException
  {
    Tr.entry(tc, "query");
    Tr.exit(tc, "query: null");

    return null;
  }

  /**
   * No throttle: always contacts the service, then merges the new value into allData and returns
   * it as received.
   */
  public synchronized PerfValue queryRecursive() throws RemoteException, OpException
  {
    Tr.entry(tc, "queryRecursive");
    PerfValue newVal = proxy.queryRecursive();

    allData.update( newVal );

    Tr.exit(tc, "queryRecursive");
    return newVal;
  }

  /**
   * Not synchronized on the client, but Vector synchronizes its own methods; no duplicate check is
   * made, so a listener added twice receives two events.
   */
  public void registerRefreshListener(ActionListener listener)
  {
    listeners.addElement (listener);
  }

  /**
   * All listeners receive one shared event, with command "dataRefreshed" and this client as
   * source. It is called from refresh while the client's lock is held, so listeners run under that
   * lock.
   */
  private synchronized void notifyListeners()
  {
    if (listeners.isEmpty())
    {
      return;
    }

    Enumeration elts = listeners.elements();

    ActionEvent dataUpdated = new ActionEvent (this,
               ActionEvent.ACTION_PERFORMED,
               "dataRefreshed");

    while (elts.hasMoreElements())
    {
      ActionListener curListener = (ActionListener) elts.nextElement();

      curListener.actionPerformed (dataUpdated);
    }
  }
}
