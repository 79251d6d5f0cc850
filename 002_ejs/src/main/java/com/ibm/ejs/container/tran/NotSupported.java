package com.ibm.ejs.container.tran;

import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.ASSERT;

import java.rmi.RemoteException;

import org.omg.CosTransactions.Control;

final class NotSupported extends TranStrategy {
	private final static TraceComponent tc = Tr.register(NotSupported.class);
	
    NotSupported(TransactionControlImpl txCtrl) {
        super(txCtrl);
    }
    
    int preInvoke(BeanId beanId, EJSDeployedSupport s) throws RemoteException {
    	
    	Tr.entry(tc, "preInvoke");
	
        Control tx = null;
        
        // If a transaction is in progress on this thread at
        // the time of this invocation, suspend it.
        if (currentTransactionExists()) {
            // The caller's transaction is kept on s so it can be resumed after the call, instead
            // of being replaced by the local one.
            s.setSuspendedTx(suspend(TransactionControlImpl.TIMEOUT_CLOCK_STOP));
        }
        
        // Start a local-only transaction for the bean invocation.
        beginLocal(s);
	
	Tr.exit(tc, "preInvoke");
        return LOCAL_TX;
    }
    
    void postInvoke(BeanId beanId, EJSDeployedSupport s) throws RemoteException {
    	
    	Tr.entry(tc, "postInvoke");
	
        // preInvoke always begins a local transaction, so getTx() must be true; otherwise
        // super.postInvoke would skip completing it.
        ASSERT.isTrue(s.getTx());
        
        super.postInvoke(beanId, s);
	
	Tr.exit(tc, "postInvoke");
    }
}
