/*
 * Remote wrapper for the counter. add gets the bean from preInvoke under index 0, records any
 * Throwable in the support object and calls postInvoke in finally.
 */
package example;

import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.EJSWrapper;

import java.rmi.RemoteException;

public class EJSRemoteCounter extends EJSWrapper implements Counter {
    public int add(int n) throws RemoteException {
        EJSDeployedSupport s = new EJSDeployedSupport();
        try {
            return ((CounterBean) container.preInvoke(this, 0, s)).add(n);
        } catch (Throwable ex) {
            s.setUncheckedException(ex);
            return 0;
        } finally {
            container.postInvoke(this, 0, s);
        }
    }
}
