/*
 * Cold-starts three files with ColdStart, writes twelve records for one owner (a long beyond int
 * range), erases one, then reopens the files and checks what remains.
 */
package com.ibm.ejs.jts.tranLog;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class tranLogFileTest {

   @TempDir
   File dir;

   @Test
   void recordsSurviveRotationAndRestart() throws Exception {
      String[] names = { new File(dir, "t1").getPath(), new File(dir, "t2").getPath(), new File(dir, "t3").getPath() };
      tranLogFile.ColdStart.main(names);
      tranLogFile log = new tranLogFile(names);
      for (int i = 1; i <= 12; i++)
         log.write(5000000000L, i, new byte[] { (byte) i }, true);
      // Empty data for tid 4 erases its record, so 12 writes leave 11.
      log.write(5000000000L, 4, new byte[0], true);

      tranLogWire.record_[] r = new tranLogFile(names).retrieve(5000000000L);
      assertEquals(11, r.length);
      for (int i = 0; i < r.length; i++)
         assertNotEquals(4, r[i].tid);
   }
}
