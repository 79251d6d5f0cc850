/*
 * Checked exception for a failed finder enumeration, optionally wrapping its cause.
 */
package com.ibm.ejs.persistence;

/**
 * A finder's enumeration failed.
 */
public class EnumeratorException extends Exception {

    public EnumeratorException() {
        super();
    }

    public EnumeratorException(String s, Throwable ex) {
        super(s, ex);
    }
}
