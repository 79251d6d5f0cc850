/*
 * Runs tranLogTran on a tranLogMirrored with owner 3. A write followed by finish must erase the
 * record. A record left in the log must be replayed on recovery and erased by a later finish. A
 * full log must be refused with a return value. The generator reads the log field each time it is
 * called, so after a second open() it hands out the newest instance.
 */
package com.ibm.ejs.jts.tranLog;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ejs.jts.tran.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class tranLogTranTest {

   @TempDir
   File dir;

   tranLogMirrored log;

   tranLogTran open(long size) throws Exception {
      log = new tranLogMirrored(new String[] { new File(dir, "a").getPath(), new File(dir, "b").getPath() }, size);
      return new tranLogTran(new tranLogTran.Generator() {
         public tranLogWire generate() { return log; }
         public void setStale() { }
      }).setOwner(3L);
   }

   /**
    * A minimal Transaction: localIdentifier returns id, equals compares identity, and every other
    * method returns null. A method with a primitive return type would therefore throw
    * NullPointerException on unboxing.
    */
   static Transaction txn(final int id) {
      return (Transaction) Proxy.newProxyInstance(Transaction.class.getClassLoader(), new Class[] { Transaction.class },
         (p, m, a) -> m.getName().equals("localIdentifier") ? Integer.valueOf(id)
            : m.getName().equals("equals") ? Boolean.valueOf(p == a[0]) : null);
   }

   @Test
   void writeThenFinishErases() throws Exception {
      tranLogTran t = open(logFile.minimumSize);
      Transaction x = txn(4);
      assertEquals(0, t.write(x, new byte[] { 1, 2 }, null));
      assertEquals(1, log.retrieve(3L).length);
      t.finish(x, null);
      assertEquals(0, log.retrieve(3L).length);
   }

   @Test
   void replayedRecordIsErasedByFinish() throws Exception {
      open(logFile.minimumSize);
      // Writes owner 3's record for tid 5 straight into the log, then reopens it, as if an earlier
      // run had left the record behind.
      log.write(3L, 5, new byte[] { 7 }, true);
      final int[] replayed = new int[1];
      tranLogTran t = open(logFile.minimumSize);
      // The stub service only records which tid was replayed.
      t.recover(new TransactionService() {
         public Transaction begin() { return null; }
         public void registerRecoveryService(RecoveryInterface s) { }
         public void replay(int tid, RecoveryInterface s, byte[] data) { replayed[0] = tid; }
         public void restart() { }
         public Application self() { return null; }
         public PropertyKey createPropertyKey(byte[] c) { return null; }
         public PropertyValue createPropertyValue(byte[] c) { return null; }
         public Transaction[] findProperty(PropertyKey k, PropertyValue v) { return null; }
         public void addRestartListener(RestartListener l) { }
         public void alarm() { }
      });
      assertEquals(5, replayed[0]);
      // A new proxy with the same id is passed, and its equals is identity, so the replayed record
      // has to be matched by local identifier for it to be erased.
      t.finish(txn(5), null);
      assertEquals(0, log.retrieve(3L).length);
   }

   @Test
   void fullLogRefusesRecord() throws Exception {
      tranLogTran t = open(4 * 512);
      // A record too big for the log comes back as 1 within 5 s rather than as an exception, and
      // nothing is stored.
      assertEquals(1, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> t.write(txn(6), new byte[2000], null)));
      assertEquals(0, log.retrieve(3L).length);
   }
}
