/*
 * Static tracing facility: register gives one TraceComponent per name, whose entry, debug and
 * event flags come from the trace specification at register and again at each setTraceSpec. Level
 * methods check a flag where they have one; write then formats the line, prints it to the shared
 * stream and passes it to every listener. The synchronized methods and write's print lock share
 * the Tr class monitor.
 */
package com.ibm.ejs.ras;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Trace for every component of the server.
 * <p>
 * uncondEvent, audit, warning, error and fatal always print; entry, exit,
 * debug, event and dump print when the trace specification enables that
 * component. The specification is a list of <code>name=type=enabled</code>
 * clauses, separated by ':' or ',', where name is a class name or a prefix
 * ending in '*', and type is entry, debug, event or all.
 */
public class Tr {

    private static Hashtable components = new Hashtable();
    private static Vector listeners = new Vector();
    private static String traceSpec = "";
    private static PrintStream out = System.out;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd HH:mm:ss:SSS");

    public static synchronized TraceComponent register(Class c) {
        return register(c.getName());
    }

    /**
     * A known name returns its cached component, so its flags stay shared; a new one takes the
     * current specification before it is stored.
     */
    public static synchronized TraceComponent register(String name) {
        TraceComponent tc = (TraceComponent) components.get(name);
        if (tc == null) {
            tc = new TraceComponent(name);
            applySpec(tc, traceSpec);
            components.put(name, tc);
        }
        return tc;
    }

    /**
     * Set the trace specification and apply it to every registered component.
     */
    public static synchronized void setTraceSpec(String spec) {
        // Null clears the specification, turning off every optional trace of registered
        // components.
        traceSpec = spec == null ? "" : spec;
        for (Enumeration e = components.elements(); e.hasMoreElements();) {
            applySpec((TraceComponent) e.nextElement(), traceSpec);
        }
    }

    /**
     * Send the output to the named file, appending; null or "stdout" keeps System.out.
     */
    public static synchronized void setLogFile(String fileName) throws IOException {
        PrintStream old = out;
        if (fileName == null || fileName.length() == 0 || fileName.equals("stdout")) {
            out = System.out;
        } else {
            // Opens in append mode with autoflush; if opening throws, out is left as it was.
            out = new PrintStream(new FileOutputStream(fileName, true), true);
        }
        // Only a file stream distinct from the new one is closed; the shared Tr lock keeps write
        // off a closed stream.
        if (old != System.out && old != out) {
            old.close();
        }
    }

    public static void addTraceEventListener(TraceLogger listener) {
        listeners.addElement(listener);
    }

    /**
     * The table of registered components, by name.
     */
    public static Hashtable getComponentManager() {
        return components;
    }

    private static void applySpec(TraceComponent tc, String spec) {
        // Every flag starts off, and clauses apply in order, so a later matching clause overrides
        // an earlier one. For component com.ibm.ejs.ras.Tr, the spec
        // com.ibm.ejs.*=all=enabled:com.ibm.ejs.ras.Tr=debug=disabled first turns all three flags
        // on by prefix, then the exact second clause turns debug off.
        tc.entryEnabled = tc.debugEnabled = tc.eventEnabled = false;
        StringTokenizer st = new StringTokenizer(spec, ":,");
        while (st.hasMoreTokens()) {
            String clause = st.nextToken().trim();
            int eq = clause.indexOf('=');
            // A clause with no '=' names no type and is skipped.
            if (eq < 0) {
                continue;
            }
            String name = clause.substring(0, eq).trim();
            String rest = clause.substring(eq + 1).trim();
            String type = rest;
            boolean on = true;
            int eq2 = rest.indexOf('=');
            // Without a second '=' the clause enables; with one, only the word disabled, in any
            // case, turns the flags off.
            if (eq2 >= 0) {
                type = rest.substring(0, eq2).trim();
                on = !rest.substring(eq2 + 1).trim().equalsIgnoreCase("disabled");
            }
            // A trailing '*' matches by prefix, so '*' alone matches every name; otherwise the
            // name must match exactly.
            boolean match = name.endsWith("*")
                ? tc.getName().startsWith(name.substring(0, name.length() - 1))
                : tc.getName().equals(name);
            if (!match) {
                continue;
            }
            if (type.equalsIgnoreCase("entry") || type.equalsIgnoreCase("all")) {
                tc.entryEnabled = on;
            }
            if (type.equalsIgnoreCase("debug") || type.equalsIgnoreCase("all")) {
                tc.debugEnabled = on;
            }
            if (type.equalsIgnoreCase("event") || type.equalsIgnoreCase("all")) {
                tc.eventEnabled = on;
            }
        }
    }

    public static void entry(TraceComponent tc, String msg) {
        if (tc.isEntryEnabled()) write(tc, ">", msg, null);
    }

    public static void entry(TraceComponent tc, String msg, Object obj) {
        if (tc.isEntryEnabled()) write(tc, ">", msg, obj);
    }

    /**
     * Exit lines share the entry flag.
     */
    public static void exit(TraceComponent tc, String msg) {
        if (tc.isEntryEnabled()) write(tc, "<", msg, null);
    }

    public static void exit(TraceComponent tc, String msg, Object obj) {
        if (tc.isEntryEnabled()) write(tc, "<", msg, obj);
    }

    public static void debug(TraceComponent tc, String msg) {
        if (tc.isDebugEnabled()) write(tc, "d", msg, null);
    }

    public static void debug(TraceComponent tc, String msg, Object obj) {
        if (tc.isDebugEnabled()) write(tc, "d", msg, obj);
    }

    public static void event(TraceComponent tc, String msg) {
        if (tc.isEventEnabled()) write(tc, "E", msg, null);
    }

    public static void event(TraceComponent tc, String msg, Object obj) {
        if (tc.isEventEnabled()) write(tc, "E", msg, obj);
    }

    /**
     * Dump has no flag of its own and follows the debug flag.
     */
    public static void dump(TraceComponent tc, String msg) {
        if (tc.isDebugEnabled()) write(tc, "D", msg, null);
    }

    public static void dump(TraceComponent tc, String msg, Object obj) {
        if (tc.isDebugEnabled()) write(tc, "D", msg, obj);
    }

    public static void uncondEvent(TraceComponent tc, String msg) {
        write(tc, "U", msg, null);
    }

    public static void uncondEvent(TraceComponent tc, String msg, Object obj) {
        write(tc, "U", msg, obj);
    }

    public static void audit(TraceComponent tc, String msg) {
        write(tc, "A", msg, null);
    }

    public static void audit(TraceComponent tc, String msg, Object obj) {
        write(tc, "A", msg, obj);
    }

    public static void warning(TraceComponent tc, String msg) {
        write(tc, "W", msg, null);
    }

    public static void warning(TraceComponent tc, String msg, Object obj) {
        write(tc, "W", msg, obj);
    }

    public static void error(TraceComponent tc, String msg) {
        write(tc, "X", msg, null);
    }

    public static void error(TraceComponent tc, String msg, Object obj) {
        write(tc, "X", msg, obj);
    }

    public static void fatal(TraceComponent tc, String msg) {
        write(tc, "F", msg, null);
    }

    public static void fatal(TraceComponent tc, String msg, Object obj) {
        write(tc, "F", msg, obj);
    }

    /**
     * Format one line. An Object[] fills the message's {0} patterns; when the
     * message has none, the objects are appended, as is a single Object.
     */
    static String format(TraceComponent tc, String type, String msg, Object obj) {
        String text = msg;
        if (obj != null) {
            Object[] args = (obj instanceof Object[]) ? (Object[]) obj : new Object[] { obj };
            // A message with {0 goes to MessageFormat, with its quotes doubled so they print
            // literally: ("Loaded {0} of {1}", new Object[] {3, 5}) gives "Loaded 3 of 5".
            if (msg != null && msg.indexOf("{0") >= 0) {
                text = MessageFormat.format(msg.replaceAll("'", "''"), args);
            } else {
                // Otherwise each object is appended after a space: ("count", 7) gives "count 7",
                // and a null message prints as null.
                StringBuffer sb = new StringBuffer(String.valueOf(msg));
                for (int i = 0; i < args.length; i++) {
                    sb.append(' ').append(args[i]);
                }
                text = sb.toString();
            }
        }
        String name = tc.getName();
        // Keeps the text after the last dot, com.ibm.ejs.ras.Tr giving Tr; a name without a dot is
        // kept whole since lastIndexOf returns -1.
        String shortName = name.substring(name.lastIndexOf('.') + 1);
        String date;
        // SimpleDateFormat is not thread-safe, so the shared formatter is used under its own lock.
        synchronized (dateFormat) {
            date = dateFormat.format(new Date());
        }
        // The line reads [date] thread-id-in-hex short-name type text; a thread id of 26 shows as
        // 1a.
        return "[" + date + "] " + Long.toHexString(Thread.currentThread().getId()) + " "
            + shortName + " " + type + " " + text;
    }

    private static void write(TraceComponent tc, String type, String msg, Object obj) {
        // Formatting happens outside the lock; only printing is serialized, so lines from
        // different threads never interleave.
        String line = format(tc, type, msg, obj);
        synchronized (Tr.class) {
            out.println(line);
            out.flush();
        }
        // Listeners get the finished line after it is printed, outside the lock.
        for (int i = 0; i < listeners.size(); i++) {
            ((TraceLogger) listeners.elementAt(i)).traceEvent(line);
        }
    }
}
