package com.ibm.ejs.perf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ejs.perf.PerfEpmClient;
import com.ibm.ejs.perf.epm.Epm;
import com.ibm.ejs.perf.epm.EpmCounter;
import com.ibm.ejs.perf.epm.EpmGroup;
import com.ibm.ejs.perf.value.PerfValueGroup;
import com.ibm.ejs.perf.value.PerfValueInt;
import com.ibm.ejs.perf.value.PerfValueVersionedGroup;
import com.ibm.ejs.sm.beans.EpmService;
import com.ibm.ejs.sm.beans.Server;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class PerfClientImplTest {

    // An EpmService answering from this process's Epm for one server
    static class LocalService implements InvocationHandler {
        Vector names = new Vector();

        PerfValue wrap(PerfValue v, String name, int uid) {
            PerfValueGroup g = new PerfValueGroup();
            g.setName(name);
            g.setUID(uid);
            g.add(v);
            return g;
        }

        public Object invoke(Object p, Method m, Object[] a) {
            String op = m.getName();
            if (op.equals("getEpmGroup")) return "node/server1";
            if (op.equals("add")) {
                names.addElement(a[1]);
                return wrap(Epm.recursiveQuery((String) a[1]), "node/server1", -1);
            }
            if (op.equals("get") && a == null) {
                PerfValueGroup server = new PerfValueGroup();
                server.setName("node/server1");
                for (int i = 0; i < names.size(); i++) server.add(Epm.getRecursiveValue((String) names.elementAt(i)));
                return wrap(server, "allServers", -1);
            }
            throw new UnsupportedOperationException(op);
        }
    }

    private static int count(PerfValue v) {
        return ((PerfValueInt) v).valueInt();
    }

    @Test
    void addAndRefreshKeepVersionsOfTheServersData() throws Exception {
        EpmGroup g = Epm.Group("cli");
        EpmCounter calls = Epm.Counter(g, "calls");
        Epm.StatData(Epm.Group(g, "sub"), "rt").set(2.0);
        calls.increment();
        EpmService service = (EpmService) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { EpmService.class }, new LocalService());
        Server server = (Server) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { Server.class }, new LocalService());
        PerfClientImpl client = new PerfClientImpl(service);
        final Vector events = new Vector();
        client.registerRefreshListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { events.addElement(e.getActionCommand()); }
        });

        PerfGroup entry = (PerfGroup) client.add(server, "cli");
        PerfVersioned versioned = (PerfVersioned) entry.find("cli.calls");
        assertEquals(0, versioned.getNumVersions());
        assertTrue(client.refresh());
        assertFalse(client.refresh());
        calls.increment(2);
        client.setMinDelayMilliseconds(0);
        Thread.sleep(5);
        assertTrue(client.refresh());

        assertEquals(2, versioned.getNumVersions());
        assertEquals(2, count(((PerfVersioned) versioned).delta(versioned.getPreviousValue(1))));
        assertEquals(2, events.size());
        // the current values of the whole tree, nested groups included
        PerfGroup current = (PerfGroup) client.get();
        assertEquals(3, count(current.findRecursive("cli.calls")));
        PerfValueVersionedGroup copy = (PerfValueVersionedGroup) client.allData.clone();
        assertEquals(3, count(((PerfGroup) copy.getCurrentValue()).findRecursive("cli.calls")));

        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text));
        try {
            PerfEpmClient.Report(entry);
        } finally {
            System.setOut(out);
        }
        assertTrue(text.toString().contains("Stat " + Epm.getInfo("cli.sub.rt").getUID() + " cli.sub.rt.  Mean: 2.0 +- 0.0 (1 samples)"), text.toString());
    }
}
