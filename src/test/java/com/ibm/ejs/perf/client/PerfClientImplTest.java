/*
 * Exports a repository home on one ORB, and from a second ORB gets its EPM service and the server
 * with key 1. A PerfClientImpl then runs against them. The test builds a small tree of EPM data
 * under cli, adds it to the client and refreshes to collect versions. It then checks deltas,
 * refresh events, the current value tree, a clone of allData and the printed report. The service
 * and server fields are shared by both tests.
 */
package com.ibm.ejs.perf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ejs.perf.PerfEpmClient;
import com.ibm.ejs.perf.epm.Epm;
import com.ibm.ejs.perf.epm.EpmCounter;
import com.ibm.ejs.perf.epm.EpmGroup;
import com.ibm.ejs.perf.value.PerfValueInt;
import com.ibm.ejs.perf.value.PerfValueVersionedGroup;
import com.ibm.ejs.sm.beans.EJBServerHome;
import com.ibm.ejs.sm.beans.EpmService;
import com.ibm.ejs.sm.beans.EpmServiceHome;
import com.ibm.ejs.sm.beans.RepositoryHomeImpl;
import com.ibm.ejs.sm.beans.Server;
import com.ibm.ejs.sm.exception.OpException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.Vector;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;

class PerfClientImplTest {

    static EpmService service;
    static Server server;

    // the repository's homes exported on one ORB, reached from a second one
    @BeforeAll
    static void export() throws Exception {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "localhost");
        // Port 0 lets the ORB pick a free listener port.
        p.put("com.ibm.CORBA.ListenerPort", "0");
        ORB orb = ORB.init(new String[0], p);
        RepositoryHomeImpl home = new RepositoryHomeImpl("node");
        // Connects the home's tie to this ORB so the home can be turned into a stub and an IOR.
        Util.getTie(home).orb(orb);
        String ior = orb.object_to_string((org.omg.CORBA.Object) PortableRemoteObject.toStub(home));
        Properties c = new Properties();
        c.put("org.omg.CORBA.ORBInitialHost", "localhost");
        // A second ORB turns the IOR back into a reference, and this one reference is narrowed
        // both to EpmServiceHome and to EJBServerHome.
        org.omg.CORBA.Object o = ORB.init(new String[0], c).string_to_object(ior);
        service = ((EpmServiceHome) PortableRemoteObject.narrow(o, EpmServiceHome.class)).create();
        server = ((EJBServerHome) PortableRemoteObject.narrow(o, EJBServerHome.class)).findByPrimaryKey(new Long(1));
    }

    /**
     * Reads an integer value; throws ClassCastException if v is not a PerfValueInt.
     */
    private static int count(PerfValue v) {
        return ((PerfValueInt) v).valueInt();
    }

    @Test
    void addAndRefreshKeepVersionsOfTheServersData() throws Exception {
        EpmGroup g = Epm.Group("cli");
        EpmCounter calls = Epm.Counter(g, "calls");
        // cli.sub.rt gets one sample of 2.0, and calls starts at 1.
        Epm.StatData(Epm.Group(g, "sub"), "rt").set(2.0);
        calls.increment();
        PerfClientImpl client = new PerfClientImpl(service);
        final Vector events = new Vector();
        client.registerRefreshListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { events.addElement(e.getActionCommand()); }
        });

        // add registers the cli group for the server and returns a tree of versioned entries,
        // which hold no version until a refresh.
        PerfGroup entry = (PerfGroup) client.add(server, "cli");
        PerfVersioned versioned = (PerfVersioned) entry.find("cli.calls");
        assertEquals(0, versioned.getNumVersions());
        // A second refresh right after the first returns false; once the minimum delay is set to 0
        // and 5 ms have passed, a refresh succeeds again.
        assertTrue(client.refresh());
        assertFalse(client.refresh());
        calls.increment(2);
        client.setMinDelayMilliseconds(0);
        Thread.sleep(5);
        assertTrue(client.refresh());

        // Two versions hold the counter at 1 and then 3, so the delta against the previous version
        // is 3 − 1 = 2, and the listener fired once for each successful refresh.
        assertEquals(2, versioned.getNumVersions());
        assertEquals(2, count(((PerfVersioned) versioned).delta(versioned.getPreviousValue(1))));
        assertEquals(2, events.size());
        // the current values of the whole tree, nested groups included
        PerfGroup current = (PerfGroup) client.get();
        assertEquals(3, count(current.findRecursive("cli.calls")));
        // allData can be cloned, and the clone's current value still holds the counter at 3.
        PerfValueVersionedGroup copy = (PerfValueVersionedGroup) client.allData.clone();
        assertEquals(3, count(((PerfGroup) copy.getCurrentValue()).findRecursive("cli.calls")));

        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text));
        try {
            // Report prints to System.out, so output goes to a buffer until the finally block
            // restores the old stream.
            PerfEpmClient.Report(entry);
        } finally {
            System.setOut(out);
        }
        // The stat line holds the element's UID, its name, and the single sample 2.0 with zero
        // spread.
        assertTrue(text.toString().contains("Stat " + Epm.getInfo("cli.sub.rt").getUID() + " cli.sub.rt.  Mean: 2.0 +- 0.0 (1 samples)"), text.toString());
    }

    @Test
    void unknownNamesAreRefused() throws Exception {
        // service.add refuses a name the EPM registry does not know, and the server's EPM group is
        // node/server1, starting with the node name given to RepositoryHomeImpl.
        assertThrows(OpException.class, () -> service.add(server, "no.such.data"));
        assertEquals("node/server1", service.getEpmGroup(server));
    }
}
