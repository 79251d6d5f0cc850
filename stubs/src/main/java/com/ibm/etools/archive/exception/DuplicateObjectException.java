// Stands in for the archive model's exception for an element that already exists.
package com.ibm.etools.archive.exception;

public class DuplicateObjectException extends Exception {

    public DuplicateObjectException(String s) {
        super(s);
    }
}
