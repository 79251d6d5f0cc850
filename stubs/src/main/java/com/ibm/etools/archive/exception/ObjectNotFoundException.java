// Stands in for the archive model's exception for a missing element.
package com.ibm.etools.archive.exception;

public class ObjectNotFoundException extends Exception {

    public ObjectNotFoundException(String s) {
        super(s);
    }
}
