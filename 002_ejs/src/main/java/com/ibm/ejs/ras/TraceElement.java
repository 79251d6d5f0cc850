package com.ibm.ejs.ras;

/**
 * A named element of the trace registry. The trace specification turns
 * its entry, debug and event output on or off.
 */
public class TraceElement {

    private String name;
    boolean entryEnabled;
    boolean debugEnabled;
    boolean eventEnabled;

    TraceElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isEntryEnabled() {
        return entryEnabled;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isEventEnabled() {
        return eventEnabled;
    }
}
