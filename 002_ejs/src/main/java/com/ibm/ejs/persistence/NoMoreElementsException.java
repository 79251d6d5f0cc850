package com.ibm.ejs.persistence;

/**
 * A finder's enumeration has no more elements.
 */
public class NoMoreElementsException extends EnumeratorException {

    public NoMoreElementsException() {
        super();
    }
}
