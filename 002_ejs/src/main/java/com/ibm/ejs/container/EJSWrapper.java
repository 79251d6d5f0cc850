/*
 * Client-facing object for one bean identity, kept as a cache element. Home, key and identity
 * questions are answered from beanId. remove runs as the bean's last method between the
 * container's preInvoke and postInvoke, and any exception reaches postInvoke through the shared
 * EJSDeployedSupport.
 */
package com.ibm.ejs.container;

import com.ibm.ejs.util.LRUCacheElement;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

/**
 * The base of the deployed remote classes: each method runs the bean's
 * method between container.preInvoke and container.postInvoke.
 */
public class EJSWrapper extends LRUCacheElement implements EJBObject {

    public BeanId beanId;
    public byte[] objectKey;
    public EJSContainer container;

    public EJBHome getEJBHome() throws RemoteException {
        return (EJBHome) beanId.getHome().getWrapper();
    }

    public Object getPrimaryKey() throws RemoteException {
        // Every type numbered at or above STATELESS_SESSION counts as a session bean and has no
        // key.
        if (beanId.getHome().beanMetaData.type >= BeanMetaData.STATELESS_SESSION)
            throw new RemoteException("Session beans have no primary key");
        return beanId.getPrimaryKey();
    }

    public void remove() throws RemoteException, RemoveException {
        // the trailing method id of the bean is remove
        int methodId = beanId.getHome().beanMetaData.methodNames.length - 1;
        // preInvoke fills s.beanO with the activated instance. methodId is the last index of
        // methodNames, so with five names it is 4.
        EJSDeployedSupport s = new EJSDeployedSupport();
        try {
            container.preInvoke(this, methodId, s);
            s.beanO.remove();
        } catch (RemoveException ex) {
            s.setCheckedException(ex);
            throw ex;
        } catch (Throwable ex) {
            // Other failures are recorded in s as unchecked and left for postInvoke, which the
            // finally block always runs.
            s.setUncheckedException(ex);
        } finally {
            container.postInvoke(this, methodId, s);
        }
    }

    public Handle getHandle() throws RemoteException {
        throw new RemoteException("Handles are not supported");
    }

    public boolean isIdentical(EJBObject obj) throws RemoteException {
        // Identity is equality of BeanIds, so two wrappers of one bean compare as identical.
        return (obj instanceof EJSWrapper) && beanId.equals(((EJSWrapper) obj).beanId);
    }

    public String toString() {
        return "EJSWrapper(" + beanId + ")";
    }
}
