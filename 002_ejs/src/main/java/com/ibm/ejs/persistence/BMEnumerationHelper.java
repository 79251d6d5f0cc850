/*
 * Turns a plain enumeration of primary keys into batches of bean references, reading from the
 * source until the requested count is reached or the source throws NoSuchElementException. Atomic
 * calls activate each bean through the home, while non-atomic calls only build a BeanId and fetch
 * its wrapper. Callers read batches until NoMoreElementsException, probing with hasMoreElements.
 * destroy releases nothing.
 */
package com.ibm.ejs.persistence;

import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.EJSHome;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.ejb.EJBObject;

class BMEnumerationHelper
    implements EnumerationHelper
{
    private final EJSHome home;
    private final Enumeration source;
    private static final TraceComponent tc =
        Tr.register(BMEnumerationHelper.class);

    BMEnumerationHelper(EJSHome home, Enumeration source) {
        Tr.entry(tc, "<init>", home);

        this.home   = home;
        this.source = source;

        Tr.exit(tc, "<init>");
    }

    public EJBObject[] enumerateIntoArray(int max, boolean atomic)
        throws EnumeratorException
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "enumerateIntoArray", new Integer(max));

        Vector elements = new Vector();

        try {
            if (atomic) {
                // Hydrate each bean
                //
                for (int i = 0; i < max; ++i) {
                    // Each key taken from the source is passed to activateBean as is, with no
                    // cast.
                    elements.addElement(home.activateBean(source.nextElement())); 
                }
            }
            else {
                // Just get the wrapper for each bean (no hydration)
                for (int i = 0; i < max; ++i) {
                    // The key must be Serializable; a ClassCastException here falls into the
                    // generic catch and becomes an EnumeratorException.
                    BeanId id = new BeanId(home, (Serializable)source.nextElement(), false);
                    elements.addElement(home.getWrapper(id));
                }
            }

        }
        catch (NoSuchElementException nse) {
            // This is a valid way for the loop to exit.
            //
            if (elements.size() == 0) {
                // If the array is empty (as opposed to being partial), we 
                // need to throw the exception.  If we're partial, we don't
                // throw an exception--that will come the next time we get 
                // called.
                //
                Tr.exit(tc, "enumerateIntoArray: no more elements");
                // Example: with max 5 and two keys left, one call returns two elements. The next
                // call collects none and throws here.
                throw new NoMoreElementsException(); 
            }
        }
        catch (Exception ex) {
            Tr.exit(tc, "enumerateIntoArray:", ex);
            // Any other failure, including one from activation or wrapping, ends the batch and
            // discards elements already collected.
            throw new EnumeratorException("", ex); 
        }

        EJBObject[] result = new EJBObject[elements.size()];
        elements.copyInto(result);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "enumerateIntoArray: found", new Integer(result.length));

        return result;
    }

    public EJBObject[] enumerateIntoArray(boolean atomic)
        throws EnumeratorException
    {
            // Integer.MAX_VALUE makes the loop run until the source is exhausted.
            return enumerateIntoArray(Integer.MAX_VALUE, atomic);
    }

    public boolean hasMoreElements() {
        Tr.entry(tc, "isEnumerationExhausted");
        try {
            return source.hasMoreElements();
        }
        finally {
            Tr.exit(tc, "isEnumerationExhausted");
        }
    }


    public void destroy() { return; }
}
