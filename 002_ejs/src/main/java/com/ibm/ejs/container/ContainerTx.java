package com.ibm.ejs.container;

import com.ibm.ejs.container.lock.Locker;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.tran.SyncDriver;
import com.ibm.ejs.util.tran.TxSync;

import java.util.Vector;

import org.omg.CosTransactions.CoordinatorOperations;
import org.omg.CosTransactions.Status;

/**
 * The container's side of a transaction: the beans enlisted in it, which
 * it stores before completion and commits or rolls back after it. It owns
 * the locks its beans take.
 */
public class ContainerTx implements TxSync, Locker {
    private static final TraceComponent tc = Tr.register(ContainerTx.class);

    private EJSContainer container;
    private SyncDriver driver;
    private int isolationLevel;
    private boolean local;
    private Vector beanOs = new Vector();

    /** Nesting of invocations running in this transaction. */
    private int depth;

    /** Whether the outermost of them began the transaction. */
    private boolean began;

    public ContainerTx(EJSContainer container, SyncDriver driver, int isolationLevel, boolean local) {
        this.container = container;
        this.driver = driver;
        this.isolationLevel = isolationLevel;
        this.local = local;
    }

    /**
     * Returns true when beanO was not yet enlisted.
     */
    public synchronized boolean enlist(BeanO beanO) {
        if (beanOs.contains(beanO))
            return false;
        beanOs.addElement(beanO);
        return true;
    }

    public boolean getRollbackOnly() {
        return ((CoordinatorOperations) driver.getCoord()).get_status() == Status.StatusMarkedRollback;
    }

    public boolean isLocal() {
        return local;
    }

    public int getIsolationLevel() {
        return isolationLevel;
    }

    public SyncDriver getDriver() {
        return driver;
    }

    /**
     * True while the invocation that began this transaction is the one running.
     */
    public synchronized boolean beganInThisScope() {
        return began && depth == 1;
    }

    synchronized void preInvoke(boolean beganTx) {
        if (++depth == 1)
            began = beganTx;
    }

    synchronized void postInvoke() {
        --depth;
    }

    private synchronized BeanO[] getBeanOs() {
        BeanO[] result = new BeanO[beanOs.size()];
        beanOs.copyInto(result);
        return result;
    }

    public void beforeCompletion() throws Exception {
        BeanO[] bs = getBeanOs();
        for (int i = 0; i < bs.length; i++)
            bs[i].beforeCompletion();
    }

    public void beforeCompletionFinally() throws Exception {
    }

    public void afterCompletion(boolean committed, Object coord) {
        Tr.entry(tc, "afterCompletion", new Object[] { this, new Boolean(committed) });
        BeanO[] bs = getBeanOs();
        for (int i = 0; i < bs.length; i++) {
            try {
                if (committed) {
                    bs[i].commit(this);
                    container.getActivator().commitBean(this, bs[i].getId());
                } else {
                    bs[i].rollback(this);
                    container.getActivator().rollbackBean(this, bs[i].getId());
                }
            } catch (Exception ex) {
                Tr.event(tc, "Completion of bean failed", new Object[] { bs[i], ex });
            }
        }
        Tr.exit(tc, "afterCompletion");
    }
}
