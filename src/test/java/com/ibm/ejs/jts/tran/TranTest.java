/*
 * Drives the tran package's transactions through a service built by service(), with Listener
 * objects that vote at prepare and record the local state they see at resolution. Log stands in
 * for the recovery service: it records the first byte of each written record and each finish, and
 * writeResult lets a write be refused. The last test schedules two timeouts on a Trec and removes
 * one before either deadline.
 */
package com.ibm.ejs.jts.tran;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TranTest {

    /**
     * Vote modes chosen by the Listener at prepare, not return codes.
     */
    static final int COMMIT = 0, ROLLBACK = 1, ONE_PHASE = 2;

    /** Votes like a resource at prepare and records what it sees. */
    static class Listener extends TransactionStateAdapter {
        final List<String> seen = new ArrayList<>();
        final int vote;
        boolean heuristicRollback;

        Listener(int vote) { this.vote = vote; }

        /**
         * Registers this listener under three callback ids; each registration is expected to
         * return 0.
         */
        void register(Transaction t) {
            assertEquals(0, t.addCallback(1, this));
            assertEquals(0, t.addCallback(4, this));
            assertEquals(0, t.addCallback(9, this));
        }

        /**
         * A COMMIT voter requires a distributed and a complete outcome. A ROLLBACK voter aborts
         * the whole transaction, and a ONE_PHASE voter expects one-phase commit to be granted.
         */
        public void beforePrepare(TransactionContextCallback c) {
            seen.add("prepare");
            if (vote == ROLLBACK)
                c.transaction.abort();
            else if (vote == ONE_PHASE)
                assertEquals(true, c.onePhaseCommit());
            else {
                assertEquals(0, c.transaction.requireDistributedOutcome(1));
                assertEquals(0, c.transaction.requireCompleteOutcome(1));
            }
        }

        /**
         * Records the state number seen at resolution. With heuristicRollback set it also records
         * a heuristic outcome, which the heuristic test expects to produce a second log write and
         * a heuristicDamage call.
         */
        public void duringResolution(TransactionContextCallback c) {
            seen.add("resolution " + c.transaction.getLocalState());
            if (heuristicRollback)
                c.transaction.recordHeuristicOutcome(1);
        }

        public void heuristicDamage(TransactionContextCallback c) {
            seen.add("damage");
        }
    }

    /** Keeps the type of each record written, and each finish. */
    static class Log implements RecoveryInterface {
        final List<String> seen = new ArrayList<>();
        int writeResult;

        public int prepare(Transaction t, byte[] data, Optimizations o) { return 2; }

        /**
         * Only the first byte of the record is kept, so the tests compare record types. Whatever
         * writeResult holds is returned, which lets a test refuse the record.
         */
        public int write(Transaction t, byte[] data, Optimizations o) {
            seen.add("write " + data[0]);
            return writeResult;
        }

        public void finish(Transaction t, Optimizations o) { seen.add("finish"); }
    }

    static TransactionService service(Log log) {
        TransactionService s = TransactionService.create("app".getBytes());
        if (log != null)
            s.registerRecoveryService(log);
        return s;
    }

    @Test
    void twoVotersCommitWithPrepareRecordAndFinish() {
        Log log = new Log();
        Transaction t = service(log).begin();
        Listener a = new Listener(COMMIT), b = new Listener(COMMIT);
        a.register(t);
        b.register(t);
        assertEquals(0, t.commit());
        assertEquals(Arrays.asList("prepare", "resolution 6"), a.seen);
        assertEquals(Arrays.asList("prepare", "resolution 6"), b.seen);
        assertEquals(Arrays.asList("write 1", "finish"), log.seen);
        assertEquals(0, t.getLocalState());
    }

    @Test
    void abortResolvesWithoutPrepare() {
        Transaction t = service(null).begin();
        Listener a = new Listener(COMMIT);
        a.register(t);
        t.abort();
        assertEquals(Arrays.asList("resolution 3"), a.seen);
        assertEquals(1, t.getLocalState());
        // After an abort, commit no longer succeeds and returns 100 instead of 0.
        assertEquals(100, t.commit());
    }

    @Test
    void rollbackVoteAbortsFamily() {
        Transaction t = service(null).begin();
        Listener no = new Listener(ROLLBACK), yes = new Listener(COMMIT);
        no.register(t);
        yes.register(t);
        // Commit still returns 0 when a voter aborted; the abort shows in the local state of 1 and
        // in both listeners seeing resolution 3.
        assertEquals(0, t.commit());
        assertEquals(Arrays.asList("prepare", "resolution 3"), yes.seen);
        assertEquals(Arrays.asList("prepare", "resolution 3"), no.seen);
        assertEquals(1, t.getLocalState());
    }

    @Test
    void singleListenerCommitsInOnePhaseWithoutRecord() {
        Log log = new Log();
        Transaction t = service(log).begin();
        Listener a = new Listener(ONE_PHASE);
        a.register(t);
        assertEquals(0, t.commit());
        assertEquals(Arrays.asList("prepare", "resolution 6"), a.seen);
        // A single one-phase voter leaves the log untouched: no record is written and finish is
        // not called.
        assertEquals(Arrays.asList(), log.seen);
    }

    @Test
    void refusedPrepareRecordAborts() {
        Log log = new Log();
        // With write returning 1, the prepare record is refused and the commit ends aborted.
        log.writeResult = 1;
        Transaction t = service(log).begin();
        Listener a = new Listener(COMMIT);
        a.register(t);
        t.commit();
        assertEquals(Arrays.asList("prepare", "resolution 3"), a.seen);
        assertEquals(1, t.getLocalState());
    }

    @Test
    void heuristicOutcomeIsLoggedAndReported() {
        Log log = new Log();
        Transaction t = service(log).begin();
        Listener a = new Listener(COMMIT);
        a.heuristicRollback = true;
        a.register(t);
        assertEquals(0, t.commit());
        assertEquals(Arrays.asList("prepare", "resolution 6", "damage"), a.seen);
        assertEquals(Arrays.asList("write 1", "write 2", "finish"), log.seen);
    }

    @Test
    void timeoutFiresOnceAndRemovedOneNever() throws Exception {
        // The cast to Trec exposes the timeout calls. Both timeouts are added while the family is
        // locked, and one is removed after unlocking. The 400 ms sleep passes both the 50 ms and
        // the 100 ms deadline, so the expected counts of 1 and 0 show that the first fired once
        // and the removed one never fired.
        Trec t = (Trec) service(null).begin();
        final int[] fired = new int[2];
        t.lockFamily();
        t.addTimeout(50, new TimeoutInterface() {
            public void timeout(Object c) { fired[0]++; }
        });
        Object removed = t.addTimeout(100, new TimeoutInterface() {
            public void timeout(Object c) { fired[1]++; }
        });
        t.unlockFamily();
        t.removeTimeout(removed);
        Thread.sleep(400);
        assertEquals(1, fired[0]);
        assertEquals(0, fired[1]);
    }
}
