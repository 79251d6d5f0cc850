package com.ibm.ejs.container.tran;

import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.rmi.RemoteException;

final class Supports extends TranStrategy {
	private final static TraceComponent tc = Tr.register(Supports.class);
	
    Supports(TransactionControlImpl txCtrl) {
        super(txCtrl);
    }
    
    int preInvoke(BeanId beanId, EJSDeployedSupport s) throws RemoteException {
    	
    	Tr.entry(tc, "preInvoke");
	
        // A caller's transaction is used as it is and reported as GLOBAL_TX. Nothing is begun for
        // it.
        int txType = GLOBAL_TX;
        if (! currentTransactionExists()) {
            // If a transaction is not in progress enlist any resources
            // used by method invocation in a new, local-only tx.
            beginLocal(s);
            // Tells the caller that a local-only transaction was begun for this call.
            txType = LOCAL_TX;
        }
        
	Tr.exit(tc, "preInvoke");
        return txType;
    }
}
