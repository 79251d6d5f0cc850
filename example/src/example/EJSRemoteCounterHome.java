/*
 * Remote wrapper for the counter home. create delegates to EJSCounterHome under method index 0 and
 * rethrows CreateException after recording it as checked. Any other Throwable is recorded as
 * unchecked and gives null.
 */
package example;

import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.EJSHomeWrapper;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

public class EJSRemoteCounterHome extends EJSHomeWrapper implements CounterHome {
    public Counter create(int start) throws CreateException, RemoteException {
        EJSDeployedSupport s = new EJSDeployedSupport();
        try {
            return ((EJSCounterHome) container.preInvoke(this, 0, s)).create(start);
        } catch (CreateException ex) {
            s.setCheckedException(ex);
            throw ex;
        } catch (Throwable ex) {
            s.setUncheckedException(ex);
            return null;
        } finally {
            container.postInvoke(this, 0, s);
        }
    }
}
