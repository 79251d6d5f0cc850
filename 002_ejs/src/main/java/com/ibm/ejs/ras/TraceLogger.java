package com.ibm.ejs.ras;

import java.io.PrintStream;

/**
 * A trace event listener that writes each trace line to a stream.
 */
public class TraceLogger {

    private PrintStream out;

    public TraceLogger(PrintStream out) {
        this.out = out;
    }

    public void traceEvent(String line) {
        out.println(line);
        out.flush();
    }
}
