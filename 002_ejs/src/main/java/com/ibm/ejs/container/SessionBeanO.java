/*
 * Ties a session bean to its container-side instance, which doubles as the bean's SessionContext.
 * The context is handed over in the constructor, and the lookups this context does not support
 * throw IllegalStateException.
 */
package com.ibm.ejs.container;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.EnterpriseBean;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.xml.rpc.handler.MessageContext;

/**
 * A session bean instance and its SessionContext.
 */
public abstract class SessionBeanO extends BeanO implements SessionContext {

    public SessionBean sessionBean;

    public SessionBeanO(EJSContainer container, EnterpriseBean bean, EJSHome home) throws RemoteException {
        super(container, home);
        sessionBean = (SessionBean) bean;
        // This runs before the subclass constructor, so the bean has its context before
        // StatelessBeanO calls ejbCreate.
        sessionBean.setSessionContext(this);
    }

    public EnterpriseBean getEnterpriseBean() {
        return sessionBean;
    }

    public EJBObject getEJBObject() {
        try {
            return container.getWrapper(this);
        } catch (RemoteException ex) {
            // SessionContext methods cannot throw RemoteException, so a failed lookup becomes an
            // IllegalStateException.
            throw new IllegalStateException();
        }
    }

    public MessageContext getMessageContext() {
        throw new IllegalStateException();
    }

    public Object getBusinessObject(Class businessInterface) {
        throw new IllegalStateException();
    }

    public Class getInvokedBusinessInterface() {
        throw new IllegalStateException();
    }
}
