/*
 * Serves enumeration results over RMI-IIOP by handing each batch request to an EnumerationHelper,
 * and tears that helper down when the surrounding transaction ends. Both fetch methods call the
 * helper's enumerateIntoArray with a true flag. afterCompletion destroys the helper, clears the
 * field and unexports this object, so fetching has to happen before the transaction completes.
 */
package com.ibm.ejs.persistence;

import com.ibm.ejs.jts.jts.TransactionalObject;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.tran.TxSync;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.rmi.PortableRemoteObject;

class RemoteEnumeratorImpl extends PortableRemoteObject
                            implements RemoteEnumerator, TxSync, TransactionalObject
{
    private EnumerationHelper helper;
    private static final TraceComponent tc = Tr.register(RemoteEnumeratorImpl.class);

RemoteEnumeratorImpl(EnumerationHelper eh) throws RemoteException
{
    Tr.entry(tc, "<init>", eh);
    helper = eh;
    Tr.exit(tc, "<init>");
}


public EJBObject[] nextNElements(int max) throws EnumeratorException
{
    if (tc.isEntryEnabled()) Tr.entry(tc, "nextNElements", new Integer(max));
    try {
    return helper.enumerateIntoArray(max, true);
    }
    finally
    {
	Tr.exit(tc, "nextNElements");
    }
}

public EJBObject[] allRemainingElements() throws EnumeratorException
{
    Tr.entry(tc, "allRemainingElements");
    try {
    return helper.enumerateIntoArray(true);
    }
    finally
    {
	Tr.exit(tc, "allRemainingElements");
    }
}

//-----------------------------------------------------------
// interface: TxSync

public void beforeCompletion()
{
}

public void beforeCompletionFinally() throws Exception 
{
}

public void afterCompletion(boolean committed, Object context)
{
    Tr.entry(tc, "afterCompletion" + committed);
    try
    {
	// This runs whether the transaction committed or rolled back. A RemoteException from
	// unexporting is only traced, and by then the helper has already been destroyed and cleared.
	helper.destroy();
	helper = null;
	PortableRemoteObject.unexportObject(this);
    }
    catch (RemoteException ex)
    {
	Tr.event(tc, "Exception discarding RemoteEnumeratorImpl", new Object[]{this,ex});
    }
    Tr.exit(tc, "afterCompletion");
}

}
