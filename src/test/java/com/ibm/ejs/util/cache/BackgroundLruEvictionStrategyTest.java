/*
 * Runs the eviction strategy's own demo main with standard output captured. It checks that an
 * insert was refused while the cache held 20 elements and that the last line reports 15 after the
 * background sweep.
 */
package com.ibm.ejs.util.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BackgroundLruEvictionStrategyTest {

    @Test
    void demoRefusesTheTwentyFirstAndSweepsDownToFifteen() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(buf, true));
        try {
            BackgroundLruEvictionStrategy.main(new String[0]);
        } finally {
            // System.out is restored in finally so that later output is not lost if main throws.
            System.setOut(old);
        }
        String out = buf.toString();
        assertTrue(out.contains("!!!! Cache is full\n---- There are now 20 elements in the cache"), out);
        String[] lines = out.trim().split("\n");
        assertEquals("---- There are 15 elements in the cache", lines[lines.length - 1]);
    }
}
