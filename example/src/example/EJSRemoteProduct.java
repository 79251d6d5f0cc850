/*
 * Remote wrapper for a product. getQty runs under method index 0 and setQty under 1, each between
 * preInvoke and postInvoke, with any Throwable recorded as unchecked in the support object.
 */
package example;

import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.EJSWrapper;

import java.rmi.RemoteException;

public class EJSRemoteProduct extends EJSWrapper implements Product {
    public int getQty() throws RemoteException {
        EJSDeployedSupport s = new EJSDeployedSupport();
        try {
            return ((ProductBean) container.preInvoke(this, 0, s)).getQty();
        } catch (Throwable ex) {
            s.setUncheckedException(ex);
            // 0 is returned on this path only after the Throwable is recorded in s.
            return 0;
        } finally {
            container.postInvoke(this, 0, s);
        }
    }

    public void setQty(int qty) throws RemoteException {
        EJSDeployedSupport s = new EJSDeployedSupport();
        try {
            ((ProductBean) container.preInvoke(this, 1, s)).setQty(qty);
        } catch (Throwable ex) {
            s.setUncheckedException(ex);
        } finally {
            container.postInvoke(this, 1, s);
        }
    }
}
