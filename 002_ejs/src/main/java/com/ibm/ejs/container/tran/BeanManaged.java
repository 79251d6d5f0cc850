package com.ibm.ejs.container.tran;

import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.rmi.RemoteException;
import java.util.Hashtable;

import org.omg.CosTransactions.Control;

/**
 * Bean-managed transactions: the caller's transaction is suspended, and
 * the bean begins its own through its UserTransaction. A stateful bean may
 * leave its transaction open until a later call; any other bean's open
 * transaction is rolled back when the method returns.
 */
final class BeanManaged extends TranStrategy {
    private final static TraceComponent tc = Tr.register(BeanManaged.class);

    /** Transactions stateful beans left open, by bean id. */
    private Hashtable beanTxs = new Hashtable();

    BeanManaged(TransactionControlImpl txCtrl) {
        super(txCtrl);
    }

    int preInvoke(BeanId beanId, EJSDeployedSupport s) throws RemoteException {
        Tr.entry(tc, "preInvoke");
        if (currentTransactionExists())
            s.setSuspendedTx(suspend(TransactionControlImpl.TIMEOUT_CLOCK_STOP));
        Control beanTx = (Control) beanTxs.remove(beanId);
        if (beanTx != null)
            resume(beanTx, TransactionControlImpl.TIMEOUT_CLOCK_START);
        Tr.exit(tc, "preInvoke");
        return 0;
    }

    void postInvoke(BeanId beanId, EJSDeployedSupport s) throws RemoteException {
        Tr.entry(tc, "postInvoke");
        if (currentTransactionExists()) {
            if (txCtrl.isStatefulSessionBean(beanId))
                beanTxs.put(beanId, suspend(TransactionControlImpl.TIMEOUT_CLOCK_STOP));
            else
                rollback(true);
        }
        Tr.exit(tc, "postInvoke");
    }

    void handleException(BeanId beanId, EJSDeployedSupport s) throws RemoteException {
        if (s.getExceptionType() == 2 && currentTransactionExists())
            rollback(true);
        else
            postInvoke(beanId, s);
    }
}
