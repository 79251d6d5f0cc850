/*
 * Declares the calls a container makes around a bean method: preInvoke gets the transaction
 * attribute and isolation level and returns a ContainerTx, and postInvoke gets the same bean id
 * and attribute afterwards.
 */
package com.ibm.ejs.container.tran;

import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.BeanO;
import com.ibm.ejs.container.ContainerTx;
import com.ibm.ejs.container.EJSDeployedSupport;

import java.rmi.RemoteException;

import javax.transaction.TransactionRolledbackException;
import javax.transaction.UserTransaction;

/**
 * Runs each bean method in the transaction its attribute asks for.
 */
public interface TransactionControl {

    public ContainerTx preInvoke(BeanId id, int txAttr, int isolationLevel, EJSDeployedSupport s)
        throws RemoteException;

    public void postInvoke(BeanId id, int txAttr, EJSDeployedSupport s) throws RemoteException;

    /**
     * Declared to throw TransactionRolledbackException, which callers must catch or pass on.
     */
    public ContainerTx getCurrentTx() throws TransactionRolledbackException;

    public UserTransaction getUserTransaction(BeanO beanO);

    public void setRollbackOnly();

    public boolean getRollbackOnly();
}
