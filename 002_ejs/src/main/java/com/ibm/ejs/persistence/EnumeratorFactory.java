package com.ibm.ejs.persistence;

import com.ibm.ejs.container.ContainerTx;
import com.ibm.ejs.container.EJSHome;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.tran.TxSync;

import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.ejb.EJBObject;
import javax.ejb.FinderException;

/**
 * Holds static factory methods only and is never instantiated.
 */
public class EnumeratorFactory
{
    // Prevent construction
    private EnumeratorFactory() { }


    /**
     * Create an enumerator for the finder.
     * Behavior depends on whether or not the transaction began in this scope.
     *
     * If the transaction did not begin in this scope:
     *     The first block of beans is hydrated and returned; the remaining
     *     elements are fetched on demand through a remote enumerator that
     *     takes part in the transaction.
     *
     * else:
     *     All elements are read at once as wrappers, without hydration.
     *
     * @param tx ContainerTx
     * @param home EJSHome
     * @param beanFinder EJSFinder implementation
     */
    public static Enumeration create(ContainerTx    tx,
                                     EJSHome        home, 
                                     EJSFinder beanFinder) 
        throws RemoteException, FinderException
    {

        // Finder results go through the finder helper. The other create overload handles plain key
        // enumerations.
        EnumerationHelper helper = new CMEnumerationHelper(home, beanFinder);
        
        // Lazy when the transaction began outside this scope, greedy otherwise.
        if (!tx.beganInThisScope()) {
            return createLazyEnumerator(tx, helper);
        }
        else {
            return createGreedyEnumerator(tx, helper);
        }
    }

    public static Enumeration create(ContainerTx    tx,
                                     EJSHome        home, 
                                     Enumeration keys) 
        throws RemoteException, FinderException
    {
        EnumerationHelper helper = new BMEnumerationHelper(home, keys);
        
        if (!tx.beganInThisScope()) {
            return createLazyEnumerator(tx, helper);
        }
        else {
            return createGreedyEnumerator(tx, helper);
        }
    }


    // -------------- Private methods --------------

    private static Enumeration createLazyEnumerator(ContainerTx tx, EnumerationHelper helper)
        throws RemoteException, FinderException
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "createLazyEnumerator", new Object[] {tx,helper});

        EJBObject[]   elements  = null;
        boolean           exhausted = false; // serves as an empty array flag
        
        // The exhausted flag and a null remote enumerator signal
        // that there is nothing more to fetch.

        try {
            // The first block of at most 5 beans is hydrated now. For example, with 12 results, 5
            // are returned here and the other 7 are fetched later through the remote enumerator.
            elements  = helper.enumerateIntoArray(5, true);
            // For a finder source, this reads one row ahead, and that row is consumed by the next
            // fetch.
            exhausted = !helper.hasMoreElements();
        }
        catch (NoMoreElementsException ne) {
            // If the result set contains no elements,
            // then the enumerator is exhausted the
            // next call to hasMoreElements on the enumeration
            // will inform the client atomically.
            Tr.event(tc, "Enumeration is empty");
            // elements stays null in this case.
            exhausted = true;
        }
        catch (EnumeratorException ex) {
            Tr.exit(tc, "createLazyEnumerator", ex);
            // Only the message text of the enumerator failure goes into FinderException.
            throw new FinderException(ex.toString());
        }

        RemoteEnumerator ren = null;

        // A remote enumerator is created only when rows remain, and it is registered with the
        // transaction driver as a participant. The cast requires RemoteEnumeratorImpl to be a
        // TxSync.
        if ( !exhausted ) {
            ren = new RemoteEnumeratorImpl(helper);            
            tx.getDriver().addParticipant((TxSync) ren);           
        }

        Tr.exit(tc, "createLazyEnumerator");
        return new FinderEnumerator(elements, exhausted, ren);
    }

    /**
     * Reads every element at once as wrappers, with no hydration and no remote enumerator.
     */
    private static Enumeration createGreedyEnumerator(ContainerTx tx, EnumerationHelper helper) 
        throws RemoteException, FinderException
    {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "createGreedyEnumerator", new Object[] {tx,helper});
        
        EJBObject[] elements = null;

        try {
            // Populate the array, but use wrappers. We'll get the actual beans later, if needed.
            elements  = helper.enumerateIntoArray(false); 
        }
        catch (NoMoreElementsException ne) {
            // If the result set contains no elements,
            // then the enumerator is exhausted the
            // next call to hasMoreElements on the enumeration
            // will inform the client atomically.
            Tr.event(tc, "Enumeration is empty");
        }
        catch (EnumeratorException ex) {
            Tr.exit(tc, "createGreedyEnumerator", ex);
            throw new FinderException(ex.toString());
        }

        Tr.exit(tc, "createGreedyEnumerator");
        // elements is null when the results were empty.
        return new FinderEnumerator(elements);
    }

    /**
     * Initialized when the class is initialized, before any static method can run, so tc is set
     * whenever create runs.
     */
    private static final TraceComponent tc = Tr.register(EnumeratorFactory.class);
}
