/*
 * Command-line test driver that finds the EPM performance service and an application server
 * through JNDI, then exercises a PerfClient against that server and prints what it sees. main
 * works in three try blocks: it builds the naming context, then resolves remote references into
 * static fields, then runs the tests that read those fields. The tests print the server's root
 * values, add each root member to a PerfClientImpl, and refresh those members several times with
 * different timing. Report prints values recursively, choosing the output format from each value's
 * runtime type.
 */
package com.ibm.ejs.perf;

import com.ibm.ejs.perf.client.PerfClient;
import com.ibm.ejs.perf.client.PerfClientImpl;
import com.ibm.ejs.perf.client.PerfGroup;
import com.ibm.ejs.perf.client.PerfLoad;
import com.ibm.ejs.perf.client.PerfQuery;
import com.ibm.ejs.perf.client.PerfRate;
import com.ibm.ejs.perf.client.PerfStatInfo;
import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.perf.client.PerfVersioned;
import com.ibm.ejs.perf.value.PerfValueGroup;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.sm.beans.Attributes;
import com.ibm.ejs.sm.beans.EJBContainer;
import com.ibm.ejs.sm.beans.EJBServerHome;
import com.ibm.ejs.sm.beans.EnterpriseBean;
import com.ibm.ejs.sm.beans.EpmService;
import com.ibm.ejs.sm.beans.EpmServiceHome;
import com.ibm.ejs.sm.beans.Node;
import com.ibm.ejs.sm.beans.NodeHome;
import com.ibm.ejs.sm.beans.RepositoryObject;
import com.ibm.ejs.sm.beans.Server;
import com.ibm.ejs.sm.beans.Type;
import com.ibm.ejs.sm.beans.TypeHome;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.ejb.EJBObject;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class PerfEpmClient {

  private static final com.ibm.ejs.ras.TraceComponent tc = 
    com.ibm.ejs.ras.Tr.register(PerfEpmClient.class);

  private static InitialContext ic;
  private static EpmService perfEpm;  
  private static Server server;
  private static EJBContainer container;
  private static EnterpriseBean bean;

  /**
   * starttime is shared by startTime() and endTime(String); calling endTime(msg) without a prior
   * startTime() measures from zero, the epoch.
   */
  private static long starttime, endtime;

  public static void startTime() {
    starttime = System.currentTimeMillis();
  }

  /**
   * The elapsed milliseconds are held as a double so the division keeps fractions, e.g. 2500 ms
   * prints as 2.5sec.
   */
  public static void endTime(String msg, long startTime) {
    double diff = System.currentTimeMillis() - startTime;
    System.out.println("time " + msg + ": " + diff/1000.0 + "sec");
  }

  public static void endTime(String msg) {
    endTime(msg, starttime);
  }

  /**
   * Calls refresh once, then reports every element of data; main fills data with the values
   * returned by client add, so the printout follows the client's view after that refresh.
   */
  public static void refreshValues(PerfClient client, Vector data) {
    boolean res = client.refresh();
    System.out.println("Refresh returned " + res);
    System.out.println("Report after the refresh");
    Enumeration mems = data.elements();
    while (mems.hasMoreElements()) {
      Report((PerfValue) mems.nextElement());
    }
    System.out.println("       -+-+-+-");
  }

  public static void main(String[] args) {

    // Registers a trace logger on System.out as a trace event listener before any lookups run.
    com.ibm.ejs.ras.TraceLogger tl = new com.ibm.ejs.ras.TraceLogger(System.out);
    com.ibm.ejs.ras.Tr.addTraceEventListener(tl);
    com.ibm.ejs.ras.Tr.getComponentManager();

    try {
      Properties p = new Properties();
      // The standard JNDI initial-context-factory key; if this step fails, ic stays null and the
      // lookups below fail inside the next try block.
      p.put("java.naming.factory.initial", "com.ibm.ejs.ns.jndi.CNInitialContextFactory");
      ic = new InitialContext(p);
    } catch(Exception ex) {
      System.out.println("Exception getting initial context: ");
      ex.printStackTrace();
    }
    try {
      System.out.println("Creating EPM session bean");

      // Every home name below is the repository prefix built from the local node name, with the
      // home's simple name appended.
      String localHostName = Attributes.defaultNodeName(null, true);
      String qualifiedPrefix = Attributes.qualifyRepositoryHomeName(localHostName, "");
      System.out.println("Using prefix :'" + qualifiedPrefix + "'");

      String qualifiedHome = qualifiedPrefix + "EpmServiceHome";
      java.lang.Object tmpObj = ic.lookup(qualifiedHome);
      EpmServiceHome perfEpmHome = (EpmServiceHome)
          PortableRemoteObject.narrow(tmpObj, EpmServiceHome.class);
      perfEpm = perfEpmHome.create();

      qualifiedHome = qualifiedPrefix + "NodeHome";
      System.out.println("Looking for NodeHome: " + qualifiedHome);
      tmpObj = ic.lookup(qualifiedHome);
      NodeHome nodeHome = (NodeHome)
          PortableRemoteObject.narrow(tmpObj, NodeHome.class);
      System.out.println("findByName");
      Node node = nodeHome.findByName(localHostName, true);

      System.out.println("Looking for TypeHome");
      tmpObj = ic.lookup(qualifiedPrefix + "TypeHome");
      TypeHome typeHome = (TypeHome)
          PortableRemoteObject.narrow(tmpObj, TypeHome.class);
      Type type = typeHome.findByImplClass("com.ibm.ejs.sm.beans.EJBServerBean", true);
      System.out.println("Getting server reference");

      Tr.debug(tc, "looking up server from node");

      // Looks up the object named server1 of the EJBServerBean type under this node, then uses its
      // Long primary key to fetch a Server reference through EJBServerHome.
      EJBObject obj = ((RepositoryObject) node).lookupContainedObject(type, "server1"); 
      Long key = (Long) obj.getPrimaryKey();

      tmpObj = ic.lookup(qualifiedPrefix + "EJBServerHome");
      EJBServerHome serverHome = (EJBServerHome)
          PortableRemoteObject.narrow(tmpObj, EJBServerHome.class);

      Tr.debug(tc, "finding server from PK");

      server = serverHome.findByPrimaryKey(key);          

    } catch(Exception ex) {
      System.out.println("Exception getting references: ");
      ex.printStackTrace();
    }
    // Any failure in the lookup block leaves perfEpm or server unset, so this block then fails and
    // its catch prints the error.
    try {
      // First test
      PerfClient clientObj = new PerfClientImpl(perfEpm);
      PerfValue roots = perfEpm.getRoots(server);

      System.out.println("Reporting on roots:");
      Report(roots);

      System.out.println();                    

      // Add info for each member of roots
      Vector clientMembers = new Vector();
      // The roots value is cast to PerfValueGroup without a check; a root that is not a group
      // throws ClassCastException, which the catch below reports.
      Enumeration members = ((PerfValueGroup) roots).members();
      while (members.hasMoreElements()) {
        String memName = ((PerfValue) members.nextElement()).getName();
        PerfValue val = clientObj.add(server, memName);
        // Only non-null results go into clientMembers, so refreshValues never meets a null;
        // Report(val) still runs and prints <null> for a failed add.
        if (val != null) 
          clientMembers.addElement(val);

        System.out.println("Reporting on roots member: " + memName);
        Report(val);
      }
      System.out.println();                    

      PerfValueGroup group = (PerfValueGroup) perfEpm.get();
      System.out.println("Reporting on get()");
      Report(group);
      System.out.println();                    
 
      // Second test

      System.out.println("Query all the roots and add them to the client");

      // Unlike the cast above, this loop is guarded, so a non-group roots value just skips the
      // member listing.
      if (roots instanceof PerfGroup) {
        PerfGroup rootGroup = (PerfGroup) roots;
        Enumeration rootMembers = rootGroup.members();
        while (rootMembers.hasMoreElements()) {
          PerfValue val = (PerfValue) rootMembers.nextElement();
          System.out.println("  --Member:  " + val.getName());
          Report(val);
          System.out.println();                    
        }
      }

      
      // Third test

      System.out.println("---  Test the client refresh mechanism");
      refreshValues(clientObj, clientMembers);

      System.out.println("A second immediate refresh");
      refreshValues(clientObj, clientMembers);

      // The four-second pause separates this refresh from the two immediate ones, so their printed
      // results can be compared.
      Thread.sleep(4000);
      System.out.println("Refresh after a 4 second sleep");
      refreshValues(clientObj, clientMembers);

      System.out.println("Set the min delay to 0 and refresh again");
      // With the minimum delay set to zero, the last refresh runs under a different client setting
      // than the three before it.
      clientObj.setMinDelayMilliseconds(0);
      refreshValues(clientObj, clientMembers);

    }
    catch (Exception ex) {
      System.out.println("PerfEpmClient FAILED:");
      ex.printStackTrace();
    }
  }

  /**
   * Scales, rounds with Math.rint, then divides back, e.g. round(1.234567, 100000) gives 123456.7,
   * then 123457, then 1.23457; rint rounds exact halves to the even neighbour.
   */
  private static double round(double number, int level) {
    return Math.rint(number*level)/level;
  }

  public static void Report(com.ibm.ejs.perf.client.StatInfo stat) {
    System.out.println("stat. num: " + stat.count() + " mean: " + stat.mean());
  }

  /**
   * Reports info2.delta(info1); which Report overload runs depends on the declared return type of
   * delta.
   */
  public static void Report(PerfValue info1, PerfValue info2) {
    Report(info2.delta(info1));
  }

  public static void Report(PerfValue info) { Report(info, ""); }

  /**
   * The instanceof checks run in order and the first match wins, so a value that is both a
   * PerfGroup and another kind prints as a group; ind grows by one space per group level.
   */
  public static void Report(PerfValue info, String ind) {
    if (info == null) {
      System.out.println(ind+"<null>");
    }
    else if (info instanceof PerfGroup) {
      PerfGroup grp = (PerfGroup) info;
      System.out.println(ind + "Group: " + grp.getUID() + " " + grp.getName());
      Enumeration enumeration = grp.members();
      while (enumeration.hasMoreElements()) {
        Report((PerfValue) enumeration.nextElement(), ind + " ");
      }
    }
    else if (info instanceof PerfStatInfo) {
      PerfStatInfo statInfo = (PerfStatInfo) info;
      // Mean and the 90 confidence half-width are both rounded to five decimals before printing.
      com.ibm.ejs.perf.client.StatInfo stat = statInfo.valueStatInfo();

      System.out.println(ind + "Stat " + statInfo.getUID() + " " + statInfo.getName() +
                         ".  Mean: " + round(stat.mean(),100000) + " +- " +
                         round(stat.confidence(90),100000) + " (" + stat.count() + " samples)");
    }

    else if (info instanceof PerfVersioned) {
      PerfVersioned data = (PerfVersioned) info;
      System.out.println(ind + "Versioned " + data.getUID() + " (last of "+data.getNumVersions()+") " + data.getDescription());
      // The query and the current value are printed nested, with a dash appended to the indent
      // rather than a space.
      Report(data.query(), ind+"-");
      Report(data.getCurrentValue(), ind+"-");
    }

    else if (info instanceof PerfQuery) {
      // Prints only the text after the last dot of the value's string form, e.g. a.b.Foo becomes
      // Foo; with no dot, lastIndexOf returns -1 and the whole string is kept.
      String type = info.getValue().toString();
      int lastDot = type.lastIndexOf('.');
      System.out.println(ind + "Query " + info.getUID() 
                           + " "        + info.getName()
                           + " ("       + type.substring(lastDot+1)
                           + "): "      + ((PerfQuery) info).getDescription());
    }

    else if (info instanceof PerfLoad) {
      PerfLoad load = (PerfLoad) info;
      // average occurance: mean
      // length of time sample: getTime
      System.out.println(ind + "load info " + load.getUID() + " " + load.getName() +
                         ".  " + load.mean() + " in " + (load.getTime()/1000.0) + 
                         " secs, Value: " +load.getValue());

    }
    else if (info instanceof PerfRate) {
      PerfRate rate = (PerfRate) info;
      // per second: rate()
      // length of time sample: getTime
      System.out.println(ind + "rate info " + rate.getUID() + " " + rate.getName() +
                         ".  " + rate.rate().getValue() + " in " + (rate.getTime()/1000.0) + 
                         " secs, Value: " +rate.getValue());

    }

    else {
      // Fallback for any other PerfValue: it prints getValue() through toString().
      System.out.println(ind + "info " + info.getUID() + " " + info.getName() +
                         ".  " + info.getValue().toString());
    }

  }

}
