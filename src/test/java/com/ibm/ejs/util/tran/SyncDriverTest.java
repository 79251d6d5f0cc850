/*
 * Checks how SyncDriver passes transaction completion to its TxSync participants. A Coordinator
 * proxy and every participant write to one shared log, so a single list comparison checks both
 * which calls were made and their order. The first test goes through SyncDriverFactory, and the
 * second builds a SyncDriver directly.
 */
package com.ibm.ejs.util.tran;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.Status;

class SyncDriverTest {

    /**
     * JUnit creates a new test instance for each test method, so each test starts with an empty
     * log.
     */
    final Vector log = new Vector();

    // A coordinator that records the calls SyncDriver and SyncDriverFactory make on it.
    final Coordinator coord = (Coordinator) Proxy.newProxyInstance(
        Coordinator.class.getClassLoader(), new Class[] {Coordinator.class},
        new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                String name = m.getName();
                // hashCode, equals and get_transaction_name are answered without logging, so
                // hashing, comparing or naming the coordinator leaves the expected log unchanged.
                // equals is true only for the proxy itself.
                if (name.equals("hashCode")) return Integer.valueOf(System.identityHashCode(proxy));
                if (name.equals("equals")) return Boolean.valueOf(proxy == args[0]);
                if (name.equals("get_transaction_name")) return "tx";
                log.addElement(name);
                return null;
            }
        });

    /**
     * With fail set, beforeCompletion throws a checked exception and afterCompletion throws an
     * unchecked one.
     */
    TxSync participant(final String id, final boolean fail) {
        return new TxSync() {
            public void beforeCompletion() throws Exception {
                log.addElement(id + " before");
                if (fail) throw new Exception(id);
            }
            public void beforeCompletionFinally() {
                log.addElement(id + " finally");
            }
            public void afterCompletion(boolean committed, Object tx) {
                log.addElement(id + " after " + committed);
                if (fail) throw new RuntimeException(id);
            }
        };
    }

    @Test
    void handsCompletionToParticipantsInOrder() throws Exception {
        SyncDriverFactory f = new SyncDriverFactory(null);
        SyncDriver sd = f.create(coord);
        sd.addParticipant(participant("1", false));
        sd.addParticipant(participant("2", false));
        sd.before_completion();
        sd.after_completion(Status.StatusCommitted);
        // create logs register_synchronization first. Every beforeCompletion runs before any
        // beforeCompletionFinally, and StatusCommitted reaches the participants as committed true.
        assertEquals(Arrays.asList("register_synchronization", "1 before", "2 before",
            "1 finally", "2 finally", "1 after true", "2 after true"), log);
        // The finished transaction left the factory, so the next create registers anew.
        assertNotSame(sd, f.create(coord));
    }

    @Test
    void failingBeforeCompletionMarksRollbackAndAfterCompletionReachesAll() {
        // The driver is built without the factory, so no register_synchronization appears in the
        // log.
        SyncDriver sd = new SyncDriver(coord);
        sd.addParticipant(participant("1", true));
        sd.addParticipant(participant("2", false));
        sd.before_completion();
        sd.after_completion(Status.StatusRolledBack);
        // Participant 1's failure brings rollback_only and skips participant 2's beforeCompletion
        // and both finally calls. afterCompletion still reaches both participants with false, even
        // though participant 1 throws again.
        assertEquals(Arrays.asList("1 before", "rollback_only", "1 after false", "2 after false"), log);
    }
}
