/*
 * Remote wrapper for an account. Each method gets the bean from container.preInvoke under its
 * method index, 0 for deposit and 1 for getBalance. It records any Throwable in the
 * EJSDeployedSupport and always calls postInvoke with the same index and support object.
 */
package example;

import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.EJSWrapper;

import java.rmi.RemoteException;

public class EJSRemoteAccount extends EJSWrapper implements Account {
    public void deposit(int amount) throws RemoteException {
        EJSDeployedSupport s = new EJSDeployedSupport();
        try {
            ((AccountBean) container.preInvoke(this, 0, s)).deposit(amount);
        } catch (Throwable ex) {
            s.setUncheckedException(ex);
        } finally {
            container.postInvoke(this, 0, s);
        }
    }

    public int getBalance() throws RemoteException {
        EJSDeployedSupport s = new EJSDeployedSupport();
        try {
            return ((AccountBean) container.preInvoke(this, 1, s)).getBalance();
        } catch (Throwable ex) {
            s.setUncheckedException(ex);
            return 0;
        } finally {
            container.postInvoke(this, 1, s);
        }
    }
}
