/*
 * Enumerates a finder's beans from a local array, then, until exhausted, fetches batches of up to
 * FETCH_SIZE from the remote enumerator. hasMoreElements does all fetching and nextElement relies
 * on it; both hold the object's lock so index and array change together.
 */
package com.ibm.ejs.persistence;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.ejb.EJBObject;

/**
 * The Enumeration a finder returns: the beans read so far, and, while
 * not exhausted, a remote enumerator that serves the rest.
 */
public class FinderEnumerator implements Enumeration, Serializable {
    private static final int FETCH_SIZE = 10;

    private EJBObject[] elements;
    private int index;
    private boolean exhausted;
    private RemoteEnumerator ren;

    public FinderEnumerator(EJBObject[] elements, boolean exhausted, RemoteEnumerator ren) {
        // Null counts as an empty array.
        this.elements = (elements == null) ? new EJBObject[0] : elements;
        this.exhausted = exhausted;
        this.ren = ren;
    }

    public FinderEnumerator(EJBObject[] elements) {
        this(elements, true, null);
    }

    public synchronized boolean hasMoreElements() {
        if (index < elements.length)
            return true;
        if (exhausted)
            return false;
        try {
            elements = ren.nextNElements(FETCH_SIZE);
            index = 0;
        } catch (NoMoreElementsException ex) {
            exhausted = true;
        } catch (EnumeratorException ex) {
            // Enumeration cannot throw checked exceptions, so remote failures surface as
            // RuntimeException.
            throw new RuntimeException(ex.toString());
        } catch (RemoteException ex) {
            throw new RuntimeException(ex.toString());
        }
        // Rechecks the new state: an empty batch fetches again, and after NoMoreElementsException
        // this returns false.
        return hasMoreElements();
    }

    public synchronized Object nextElement() {
        if (!hasMoreElements())
            throw new NoSuchElementException();
        return elements[index++];
    }
}
