package com.ibm.ejs.container;

import com.ibm.websphere.csi.EJBMethodInfo;
import com.ibm.websphere.csi.SecurityCookie;

import java.rmi.RemoteException;

/**
 * What the container keeps about one method call, from preInvoke to
 * postInvoke: the method, the transaction, the bean and the outcome.
 */
public class EJSDeployedSupport implements EJBMethodInfo {

    // when the call began, in ms
    public long startTime = System.currentTimeMillis();

    private boolean beganTx;
    private ContainerTx currentTx;
    private Object suspendedTx;
    private int exceptionType;
    private Throwable exception;

    BeanO beanO;
    int txAttr;
    boolean txPreInvoked;
    String methodName;
    String homeName;
    boolean home;
    SecurityCookie securityCookie;

    public String getMethodName() {
        return methodName;
    }

    public String getHomeName() {
        return homeName;
    }

    public boolean isHome() {
        return home;
    }

    public boolean getTx() {
        return beganTx;
    }

    public void setTx(boolean began) {
        beganTx = began;
    }

    public ContainerTx getCurrentTx() {
        return currentTx;
    }

    void setCurrentTx(ContainerTx tx) {
        currentTx = tx;
    }

    public Object getSuspendedTx() {
        return suspendedTx;
    }

    public void setSuspendedTx(Object tx) {
        suspendedTx = tx;
    }

    /**
     * 0 none, 1 an application exception, 2 a system exception.
     */
    public int getExceptionType() {
        return exceptionType;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * The method threw an exception it declares.
     */
    public void setCheckedException(Exception ex) {
        exceptionType = 1;
        exception = ex;
    }

    /**
     * The method or the container failed; rethrown as a RemoteException.
     */
    public void setUncheckedException(Throwable ex) throws RemoteException {
        exceptionType = 2;
        exception = ex;
        if (ex instanceof RemoteException)
            throw (RemoteException) ex;
        throw new RemoteException("", ex);
    }
}
