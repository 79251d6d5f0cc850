package com.ibm.ejs.container.tran;

import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.rmi.RemoteException;

import javax.transaction.TransactionRequiredException;

final class Mandatory extends TranStrategy {
	private final static TraceComponent tc = Tr.register(Mandatory.class);

    Mandatory(TransactionControlImpl txCtrl) {
        super(txCtrl);
    }
    
    int preInvoke(BeanId beanId, EJSDeployedSupport s) throws RemoteException {

    	Tr.entry(tc, "preInvoke");
	
        // A Mandatory bean runs only inside the caller's transaction; with none on the thread the
        // call is refused and nothing is begun.
        if (! currentTransactionExists()) {
            throw new TransactionRequiredException();
        }

	Tr.exit(tc, "preInvoke");
        // The caller's transaction is used as it is; no transaction is started here.
        return GLOBAL_TX;
    }
    
    /**
     * postInvoke implementation for bean with the Mandatory Tx attribute.
     * <p>
     * The client began the transaction, so this invocation must not have
     * begun one; if it did, a protocol error is reported before the common
     * postInvoke processing runs.
     */
    void postInvoke(BeanId beanId, EJSDeployedSupport s) throws RemoteException {

    	Tr.entry(tc, "postInvoke");
	
        if (s.getTx())
	    Tr.fatal(tc, "Protocol error occurred in container transaction");

        super.postInvoke(beanId, s);
	
	Tr.exit(tc, "postInvoke");
    }
}
