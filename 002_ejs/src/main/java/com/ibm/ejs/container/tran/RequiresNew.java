package com.ibm.ejs.container.tran;

import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.ASSERT;

import java.rmi.RemoteException;

import org.omg.CosTransactions.Control;

final class RequiresNew extends TranStrategy {
	private final static TraceComponent tc = Tr.register(RequiresNew.class);
	
	RequiresNew(TransactionControlImpl txCtrl) {
        super(txCtrl);
    }
    
    int preInvoke(BeanId beanId, EJSDeployedSupport s) throws RemoteException {
    	
    	Tr.entry(tc, "preInvoke");
	
        Control tx = null;
        
        // If a transaction is in progress on this thread at
        // the time of this invocation, suspend it.
        if (currentTransactionExists()) {
            // Stored on s so it can be resumed once the new transaction has been completed.
            s.setSuspendedTx(suspend(TransactionControlImpl.TIMEOUT_CLOCK_STOP));
        }

        // Begin a new transaction for the bean method
        // invocation.
        begin(s);
	
	Tr.exit(tc, "preInvoke");
        return GLOBAL_TX;
    }
    
    void postInvoke(BeanId beanId, EJSDeployedSupport s) throws RemoteException {
    	
    	Tr.entry(tc, "postInvoke");
	
        // preInvoke always calls begin, which either sets getTx() or throws, so getTx() must be
        // true by the time postInvoke runs.
        ASSERT.isTrue(s.getTx());
        
        super.postInvoke(beanId, s);
	
	Tr.exit(tc, "postInvoke");
    }
}
