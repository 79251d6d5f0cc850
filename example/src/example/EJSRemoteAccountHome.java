/*
 * Remote wrapper for the account home, with method indexes 0 for create, 1 for findByMinBalance
 * and 2 for findByPrimaryKey. Each method hands its call to EJSAccountHome between preInvoke and
 * postInvoke.
 */
package example;

import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.EJSHomeWrapper;

import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public class EJSRemoteAccountHome extends EJSHomeWrapper implements AccountHome {
    public Account create(String id, int balance) throws CreateException, RemoteException {
        EJSDeployedSupport s = new EJSDeployedSupport();
        try {
            return ((EJSAccountHome) container.preInvoke(this, 0, s)).create(id, balance);
        } catch (CreateException ex) {
            s.setCheckedException(ex);
            throw ex;
        } catch (Throwable ex) {
            // Any other Throwable is recorded as unchecked in s, and null is returned after
            // postInvoke has run.
            s.setUncheckedException(ex);
            return null;
        } finally {
            container.postInvoke(this, 0, s);
        }
    }

    public Enumeration findByMinBalance(int min) throws FinderException, RemoteException {
        EJSDeployedSupport s = new EJSDeployedSupport();
        try {
            return ((EJSAccountHome) container.preInvoke(this, 1, s)).findByMinBalance(min);
        } catch (FinderException ex) {
            s.setCheckedException(ex);
            throw ex;
        } catch (Throwable ex) {
            s.setUncheckedException(ex);
            return null;
        } finally {
            container.postInvoke(this, 1, s);
        }
    }

    public Account findByPrimaryKey(String id) throws FinderException, RemoteException {
        EJSDeployedSupport s = new EJSDeployedSupport();
        try {
            return ((EJSAccountHome) container.preInvoke(this, 2, s)).findByPrimaryKey(id);
        } catch (FinderException ex) {
            s.setCheckedException(ex);
            throw ex;
        } catch (Throwable ex) {
            s.setUncheckedException(ex);
            return null;
        } finally {
            container.postInvoke(this, 2, s);
        }
    }
}
