/*
 * Remote wrapper for the product home. create uses method index 0 and findByPrimaryKey uses 1,
 * each delegating to EJSProductHome between preInvoke and postInvoke.
 */
package example;

import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.EJSHomeWrapper;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public class EJSRemoteProductHome extends EJSHomeWrapper implements ProductHome {
    public Product create(String id, int qty) throws CreateException, RemoteException {
        EJSDeployedSupport s = new EJSDeployedSupport();
        try {
            return ((EJSProductHome) container.preInvoke(this, 0, s)).create(id, qty);
        } catch (CreateException ex) {
            // The declared CreateException is recorded as checked and rethrown. Anything else is
            // recorded as unchecked, and null is returned.
            s.setCheckedException(ex);
            throw ex;
        } catch (Throwable ex) {
            s.setUncheckedException(ex);
            return null;
        } finally {
            container.postInvoke(this, 0, s);
        }
    }

    public Product findByPrimaryKey(String id) throws FinderException, RemoteException {
        EJSDeployedSupport s = new EJSDeployedSupport();
        try {
            return ((EJSProductHome) container.preInvoke(this, 1, s)).findByPrimaryKey(id);
        } catch (FinderException ex) {
            // FinderException, including the one EJSProductHome unwraps for a missing product, is
            // recorded as checked and reaches the client.
            s.setCheckedException(ex);
            throw ex;
        } catch (Throwable ex) {
            s.setUncheckedException(ex);
            return null;
        } finally {
            container.postInvoke(this, 1, s);
        }
    }
}
