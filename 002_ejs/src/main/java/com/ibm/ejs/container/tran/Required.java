/*
 * Runs a bean method under a global transaction, joining the one already on the thread or
 * beginning a new one when none exists.
 */
package com.ibm.ejs.container.tran;

import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.rmi.RemoteException;

final class Required extends TranStrategy {
	private final static TraceComponent tc = Tr.register(Required.class);
	
    Required(TransactionControlImpl txCtrl) {
        super(txCtrl);
    }
    
    int preInvoke(BeanId beanId, EJSDeployedSupport s) throws RemoteException {

    	Tr.entry(tc, "preInvoke");
	
        // Only a transaction begun here sets the tx flag on s, so the inherited postInvoke
        // completes just that one.
        if (! currentTransactionExists()) {
            begin(s); // Begin new transaction for bean method invocation.
        }

	Tr.exit(tc, "preInvoke");	
        return GLOBAL_TX;
    }
}
