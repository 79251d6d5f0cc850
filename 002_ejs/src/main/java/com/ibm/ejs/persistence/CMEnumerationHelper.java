package com.ibm.ejs.persistence;

import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.EJSHome;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.Serializable;
import java.util.Vector;

import javax.ejb.EJBObject;

/**
 * Enumeration helper over an EJSFinder. Atomic reads take the full bean from nextObject.
 * Non-atomic reads take only the key and build a wrapper from it.
 */
class  CMEnumerationHelper
    implements EnumerationHelper
{
    private final EJSHome home;
    private final EJSFinder source;
    private static final TraceComponent tc =
        Tr.register(CMEnumerationHelper.class);

    CMEnumerationHelper(EJSHome home, EJSFinder source)
    {
        Tr.entry(tc, "<init>");

        this.home   = home;
        this.source = source;

        Tr.exit(tc, "<init>");
    }

    /**
     * Same contract as the key-enumeration helper: partial arrays are returned, an empty read
     * throws NoMoreElementsException, and other failures become EnumeratorException.
     */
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
                    elements.addElement(source.nextObject());
                }
            }
            else {
                // Just get the wrapper for each key (no hydration)
                for (int i = 0; i < max; ++i) {
                    BeanId id = new BeanId(home, (Serializable)source.nextKey(), false);
                    elements.addElement(home.getWrapper(id));
                }
            }
        }
        catch (NoMoreElementsException nse) {
            // This is a valid way for the loop to exit. If the array is empty
            // (as opposed to partial), however, we need to throw the
            // exception.  If we're partial, we don't throw an exception--that
            // will come the next time we get called.
            //
            if (elements.size() == 0) {
                Tr.exit(tc, "enumerateIntoArray: no more elements");
                // The same instance is rethrown unwrapped, so callers can tell the end of results
                // apart from a failure.
                throw nse;
            }
        }
        catch (Exception ex) {
            // This must stay after the NoMoreElementsException catch, or the end of results would
            // be reported as a failure.
            Tr.exit(tc, "enumerateIntoArray:", ex);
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
            return enumerateIntoArray(Integer.MAX_VALUE, atomic);
    }

    /**
     * Any failure from hasMore, such as an SQLException, is wrapped in EnumeratorException.
     */
    public boolean hasMoreElements()
        throws EnumeratorException
    {
        try {
            Tr.entry(tc, "isEnumerationExhausted");
            Tr.exit(tc, "isEnumerationExhausted");
            return source.hasMore();                
        }
        catch (Exception ex) {
            throw new EnumeratorException("", ex);
        }
    }
    
    public void destroy()
    { 
        // This helper owns the finder, so destroy closes it.
        source.close();
    }
}
