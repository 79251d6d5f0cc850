/*
 * Exercises tranLogMirrored over a pair of files. A fresh instance on the same files must read
 * back the surviving records. A record too big for a small log must be refused without losing the
 * others. A write failing on a closed file must not leave a lock that blocks the next writer.
 */
package com.ibm.ejs.jts.tranLog;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class tranLogMirroredTest {

   @TempDir
   File dir;

   String[] files() {
      return new String[] { new File(dir, "a").getPath(), new File(dir, "b").getPath() };
   }

   @Test
   void recordsSurviveRestartOnNewFiles() throws Exception {
      tranLogMirrored log = new tranLogMirrored(files(), logFile.minimumSize);
      log.write(7, 1, new byte[16], true);
      log.write(7, 2, new byte[1500], true);
      log.write(7, 3, new byte[] { 3 }, true);
      // Rewriting tid 2 replaces its 1500-byte record with {9}, and the empty write for tid 3
      // erases it. Owner 8's record is kept apart, so owner 7 reads back tids 1 and 2 in order.
      log.write(7, 2, new byte[] { 9 }, true);
      log.write(7, 3, new byte[0], true);
      log.write(8, 1, new byte[] { 1 }, true);

      tranLogWire.record_[] r = new tranLogMirrored(files(), logFile.minimumSize).retrieve(7);
      assertEquals(2, r.length);
      assertEquals(1, r[0].tid);
      assertEquals(16, r[0].data.length);
      assertEquals(2, r[1].tid);
      assertArrayEquals(new byte[] { 9 }, r[1].data);
   }

   @Test
   void fullLogRefusesRecordAndKeepsOthers() throws Exception {
      // A log of 4 * 512 bytes cannot take a 2000-byte record.
      tranLogMirrored log = new tranLogMirrored(files(), 4 * 512);
      log.write(7, 1, new byte[] { 1 }, true);
      assertThrows(tranLogFullException.class, () -> log.write(7, 2, new byte[2000], true));
      assertEquals(1, log.retrieve(7).length);
      assertEquals(1, new tranLogMirrored(files(), 4 * 512).retrieve(7).length);
   }

   @Test
   void failedCheckpointReleasesLock() throws Exception {
      tranLogMirrored log = new tranLogMirrored(files(), 4 * 512);
      // The private logfiles array is read by reflection so that one underlying file can be closed
      // behind the log's back.
      Field f = tranLogMirrored.class.getDeclaredField("logfiles");
      f.setAccessible(true);
      ((logFile[]) f.get(log))[0].close();
      // the record does not fit, so save checkpoints, which fails on the closed file
      assertThrows(RemoteException.class, () -> log.write(7, 1, new byte[2000], true));
      // The second write must also fail, within 5 s; if the first failure had left the lock held,
      // it would hang here instead.
      assertTimeoutPreemptively(Duration.ofSeconds(5),
         () -> assertThrows(RemoteException.class, () -> log.write(7, 2, new byte[2000], true)));

      // a record that fits fails in the file's own flush, which must not hold later writers
      tranLogMirrored small = new tranLogMirrored(new String[] { new File(dir, "c").getPath(),
         new File(dir, "d").getPath() }, logFile.minimumSize);
      for (logFile l : (logFile[]) f.get(small))
         l.close();
      assertThrows(RemoteException.class, () -> small.write(7, 1, new byte[] { 1 }, true));
      assertTimeoutPreemptively(Duration.ofSeconds(5),
         () -> assertThrows(RemoteException.class, () -> small.write(7, 2, new byte[] { 2 }, true)));
   }
}
