package com.ibm.ejs.ras;

/**
 * The trace handle a class gets from <code>Tr.register</code>.
 */
public class TraceComponent extends TraceElement {

    TraceComponent(String name) {
        super(name);
    }

    public String toString() {
        return getName();
    }
}
