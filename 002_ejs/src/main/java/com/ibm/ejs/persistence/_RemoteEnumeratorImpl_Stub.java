/*
 * Client-side RMI-IIOP stub for the remote enumerator: each call either runs directly on a
 * colocated servant or sends a request through the ORB. On the local path, the servant's result or
 * thrown exception is copied through the ORB before it reaches the caller. On the remote path, the
 * reply is unmarshalled, the declared enumerator exception is recognised by its repository id, and
 * ORB retry and system-exception signals become a resend or a RemoteException.
 */
package com.ibm.ejs.persistence;

import com.ibm.ejs.jts.jts.TransactionalObject;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.ejb.EJBObject;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;

public class _RemoteEnumeratorImpl_Stub extends Stub 
                                        implements RemoteEnumerator, 
                                                   TransactionalObject
{
    public _RemoteEnumeratorImpl_Stub(){}

    /**
     * Repository ids reported by _ids: the implementation type first, then the two interfaces this
     * stub can be narrowed to.
     */
    private static final String[] _type_ids = { 
        "RMI:com.ibm.ejs.persistence.RemoteEnumeratorImpl:0000000000000000",
        "RMI:com.ibm.ejs.persistence.RemoteEnumerator:0000000000000000",
        "RMI:com.ibm.ejs.jts.jts.TransactionalObject:0000000000000000"
    };


    public String[] _ids()
    {
        return _type_ids;
    }

    public javax.ejb.EJBObject[] allRemainingElements()
        throws  RemoteException, 
                com.ibm.ejs.persistence.EnumeratorException
    {
        if (Util.isLocal(this)) {
            ServantObject so = _servant_preinvoke("allRemainingElements", RemoteEnumeratorImpl.class);
            // A null servant means the call cannot go straight to a local object, so the method
            // starts over and tests again whether the target is local.
            if (so == null) 
                return allRemainingElements();
            try {
                EJBObject[] result = ((RemoteEnumeratorImpl)so.servant).allRemainingElements();
                // Copying the result keeps by-value semantics even though the servant ran in the
                // same process.
                return (EJBObject[])Util.copyObject(result, _orb());
            } catch (Throwable t) {
                // Thrown objects are copied too. The declared EnumeratorException is rethrown as
                // is, and anything else is wrapped by Util.wrapException.
                t = (Throwable)Util.copyObject(t, _orb());
                if ( t instanceof EnumeratorException )
                    throw (EnumeratorException)t;
                throw Util.wrapException(t);
            } finally {
                // Pairs with _servant_preinvoke and runs on success and failure alike.
                _servant_postinvoke(so);
            }
        } else {
            try {
                InputStream in = null;
                try {
                    // The true flag asks for a reply; the call has no arguments, so the stream is
                    // invoked as opened.
                    OutputStream out = this._request("allRemainingElements", true);
                    in = (InputStream)this._invoke(out);
                    return (EJBObject[])in.read_value(EJBObject[].class);
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // A user-exception reply starts with its repository id. Only the enumerator
                    // exception id is unmarshalled, and any other id becomes an
                    // UnexpectedException.
                    String id = in.read_string();
                    if ( id.equals("IDL:com/ibm/ejs/persistence/EnumeratorEx:1.0") )
                        throw (EnumeratorException)in.read_value(EnumeratorException.class);
                    else
                        throw new UnexpectedException(id);
                } catch (RemarshalException _ex) {
                    // The ORB asked for the request to be sent again, so the whole call is
                    // repeated.
                    return allRemainingElements();
                } finally {
                    // in is still null if _invoke threw before a reply arrived.
                    this._releaseReply(in);
                }
            } catch (SystemException ex) {
                // CORBA system exceptions are converted to their RemoteException counterparts.
                throw Util.mapSystemException(ex);
            }
        } 
    }

    public javax.ejb.EJBObject[] nextNElements(int p0)
        throws  RemoteException, 
                com.ibm.ejs.persistence.EnumeratorException
    {
        if (Util.isLocal(this)) {
            ServantObject so = _servant_preinvoke("nextNElements", RemoteEnumeratorImpl.class);
            if (so == null) 
                return nextNElements(p0);
            try {
                EJBObject[] result = ((RemoteEnumeratorImpl)so.servant).nextNElements(p0);
                return (EJBObject[])Util.copyObject(result, _orb());
            } catch (Throwable t) {
                t = (Throwable)Util.copyObject(t, _orb());
                if ( t instanceof EnumeratorException )
                    throw (EnumeratorException)t;
                throw Util.wrapException(t);
            } finally {
                _servant_postinvoke(so);
            }
        } else {
            try {
                InputStream in = null;
                try {
                    OutputStream out = this._request("nextNElements", true);
                    // The int argument goes out as an IDL long and is the only value in the
                    // request body.
                    out.write_long(p0);
                    in = (InputStream)this._invoke(out);
                    return (EJBObject[])in.read_value(EJBObject[].class);
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    String id = in.read_string();
                    if ( id.equals("IDL:com/ibm/ejs/persistence/EnumeratorEx:1.0") )
                        throw (EnumeratorException)in.read_value(EnumeratorException.class);
                    else
                        throw new UnexpectedException(id);
                } catch (RemarshalException _ex) {
                    return nextNElements(p0);
                } finally {
                    this._releaseReply(in);
                }
            } catch (SystemException ex) {
                throw Util.mapSystemException(ex);
            }
        } 
    }

}
