/*
 * Tests the static EPM registry. Groups, counters, stat data, loads, views and aggregates are
 * registered under dotted names and read back as PerfValue or PerfQuery trees, in a direct or a
 * recursive form, and both trees are serialized. All tests share the one registry, so each test
 * uses its own top-level group. Other tests cover removal, destroy, disable and enable, how
 * aggregates sum, time-weighted load means, and versioned snapshots with deltas.
 */
package com.ibm.ejs.perf.epm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ejs.perf.client.PerfEmpty;
import com.ibm.ejs.perf.client.PerfGroup;
import com.ibm.ejs.perf.client.PerfLoad;
import com.ibm.ejs.perf.client.PerfQuery;
import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.perf.value.PerfValueInt;
import com.ibm.ejs.perf.value.PerfValueStat;
import com.ibm.ejs.perf.value.PerfValueVersioned;
import com.ibm.ejs.perf.value.PerfValueVersionedAggregate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class EpmTest {

    /**
     * Reads an integer value; throws ClassCastException if v is not a PerfValueInt.
     */
    private static int count(PerfValue v) {
        return ((PerfValueInt) v).valueInt();
    }

    @Test
    void registersNamedElementsAndReportsValuesAndQueries() throws Exception {
        EpmGroup g = Epm.Group("reg");
        EpmGroup sub = Epm.Group(g, "sub");
        EpmCounter hits = Epm.Counter(g, "hits");
        hits.setDescription("Hits of {0}");
        hits.increment();
        hits.increment();
        EpmStatData rt = Epm.StatData(sub, "rt");
        rt.set(0.5);
        rt.set(1.5);

        // Asking again for the same group and name returns the counter already registered, and
        // getInfo finds it by the dotted name reg.hits.
        assertSame(hits, Epm.Counter(g, "hits"));
        assertSame(hits, Epm.getInfo("reg.hits"));
        // UIDs grow in order of creation: reg, then reg.sub, then reg.hits.
        assertTrue(g.getUID() < sub.getUID() && sub.getUID() < hits.getUID());
        // a name held by another type gives an unregistered stand-in
        EpmLoad wrong = Epm.Load(g, "hits");
        assertEquals(-1, wrong.getUID());

        // roots list top-level groups without their contents
        PerfGroup roots = (PerfGroup) Epm.getRoots();
        assertEquals(0, ((PerfGroup) roots.find("reg")).size());
        // the direct form gives child groups as empty groups, the recursive form the whole tree
        PerfGroup direct = (PerfGroup) Epm.getValue("reg");
        // hits was incremented twice, so its value is 2.
        assertEquals(2, count(direct.find("reg.hits")));
        assertEquals(0, ((PerfGroup) direct.find("reg.sub")).size());
        PerfGroup all = (PerfGroup) Epm.getRecursiveValue(g);
        PerfValueStat stat = (PerfValueStat) all.findRecursive("reg.sub.rt");
        // The mean of 0.5 and 1.5 is 1.0, over 2 samples.
        assertEquals(1.0, stat.valueDouble(), 1e-9);
        assertEquals(2, stat.valueStatInfo().count());

        PerfQuery q = (PerfQuery) ((PerfGroup) Epm.recursiveQuery("reg")).find("reg.hits");
        // A query describes an element without its value: getValue gives the value class,
        // PerfValueInt for a counter, along with the UID and the description.
        assertEquals(PerfValueInt.class, q.getValue());
        assertEquals(hits.getUID(), q.getUID());
        assertEquals("Hits of {0}", q.getDescription());

        // values and queries cross to clients by value
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The value tree and the query tree are written in one stream and read back, and the
        // stat's sample count comes through intact.
        new ObjectOutputStream(bytes).writeObject(new Object[] { all, Epm.recursiveQuery(g) });
        Object[] back = (Object[]) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(2, ((PerfValueStat) ((PerfGroup) back[0]).findRecursive("reg.sub.rt")).valueStatInfo().count());
    }

    @Test
    void removedAndDisabledDataReportNothing() {
        EpmGroup g = Epm.Group("gone");
        EpmCounter a = Epm.Counter(g, "a");
        EpmCounter b = Epm.Counter(g, "b");
        Epm.Counter(g, "c").increment();

        // remove returns true for a registered name, and afterwards neither getInfo nor getValue
        // finds it.
        assertTrue(Epm.remove("gone.a"));
        assertNull(Epm.getInfo("gone.a"));
        assertNull(Epm.getValue("gone.a"));
        // a is destroyed after it has been removed, and no exception is expected.
        a.destroy();
        b.destroy();
        // destroy may run twice, and then leaves a new element of the same name alone
        EpmCounter b2 = Epm.Counter(g, "b");
        // This second destroy of b comes after b2 has taken the name gone.b, and getInfo still
        // returns b2.
        b.destroy();
        assertSame(b2, Epm.getInfo("gone.b"));

        Epm.disable("gone.c");
        PerfGroup val = (PerfGroup) g.getValue();
        // Size 2: a and b are gone while b2 and c remain, and the disabled c shows as PerfEmpty.
        assertEquals(2, val.size());
        assertNull(val.find("gone.a"));
        assertTrue(val.find("gone.c") instanceof PerfEmpty);
        Epm.enable("gone.c");
        // Enabling c again brings back its value from the one increment.
        assertEquals(1, count(Epm.getValue("gone.c")));
    }

    @Test
    void viewsAreCollectedInTheRegisteredAllViews() {
        EpmView v = Epm.View("someView");
        v.add(Epm.Counter(Epm.Group("viewed"), "x"));

        // Views are collected under the registered name AllEpmViews, which is the same object as
        // Epm.allViews.
        assertSame(Epm.getInfo("AllEpmViews"), Epm.allViews);
        PerfGroup views = (PerfGroup) Epm.getRecursiveValue("AllEpmViews");
        PerfGroup someView = (PerfGroup) views.find("someView");
        // x was never incremented, so it reads 0 through the view.
        assertEquals(0, count(someView.find("viewed.x")));
        // a view does not take its members from their group
        assertNotNull(((PerfGroup) Epm.getValue("viewed")).find("viewed.x"));
    }

    @Test
    void aggregatesSumTheirMembersOnce() {
        EpmGroup g = Epm.Group("agg");
        EpmCounter a = Epm.Counter(g, "a");
        EpmCounter b = Epm.Counter(g, "b");
        a.increment(3);
        b.increment(4);
        EpmAggregate inner = Epm.Aggregate(g, "inner");
        EpmAggregate outer = Epm.Aggregate(g, "outer");
        inner.add(a);
        inner.add(b);
        outer.add(inner);
        // inner is added twice but counted once: 3 + 4 = 7.
        outer.add(inner);

        assertEquals(7, count(outer.getValue()));
        // The sum carries the aggregate's own UID, not a member's.
        assertEquals(outer.getUID(), outer.getValue().getUID());
        // the members' own values are not changed by summing
        assertEquals(3, count(a.getValue()));
        a.destroy();
        // Destroying a drops it from the sum, leaving b's 4; with both members gone the aggregate
        // reports PerfEmpty.
        assertEquals(4, count(outer.getValue()));
        b.destroy();
        assertTrue(outer.getValue() instanceof PerfEmpty);
    }

    @Test
    void loadReportsTheTimeWeightedMeanLevel() throws Exception {
        EpmLoad load = Epm.Load(Epm.Group("load"), "active");
        // Level 4 for about 200 ms and then 2 for about 200 ms gives a time-weighted mean near
        // (4·200 + 2·200)/400 = 3; the 0.3 tolerance covers sleep jitter.
        load.set(4);
        Thread.sleep(200);
        load.set(2);
        Thread.sleep(200);
        PerfLoad val = (PerfLoad) load.getValue();
        assertEquals(2.0, val.getCurrentLevel(), 0);
        assertEquals(3.0, val.mean(), 0.3);
    }

    @Test
    void versionedValuesGiveDeltasBetweenSnapshots() throws Exception {
        EpmCounter c = Epm.Counter(Epm.Group("ver"), "calls");
        PerfValueVersioned v = new PerfValueVersioned(Epm.query("ver.calls"));
        // Keeps at most two versions, so the third update pushes out the first.
        v.setMaxNumVersions(2);
        c.increment(5);
        v.update(Epm.getValue("ver.calls"));
        Thread.sleep(20);
        c.increment(2);
        v.update(Epm.getValue("ver.calls"));
        c.increment(1);
        v.update(Epm.getValue("ver.calls"));

        assertEquals(2, v.getNumVersions());
        // After the cap the versions hold 7 and 8, so the delta is 8 − 7 = 1, and the aggregate
        // wrapper gives the same delta.
        assertEquals(1, count(v.delta()));
        assertEquals(1, count(new PerfValueVersionedAggregate(v).delta()));
        assertEquals(8, count(v.getCurrentValue()));
        // The versioned value takes its UID from the query it was built from.
        assertEquals(c.getUID(), v.getUID());
        assertTrue(v.query() instanceof PerfQuery);
    }
}
