/*
 * Container-side home for the counter. It runs ejbCreate on a new BeanO, then postCreate with a
 * null key, since session beans have no primary key.
 */
package example;

import com.ibm.ejs.container.BeanO;
import com.ibm.ejs.container.EJSHome;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

public class EJSCounterHome extends EJSHome {
    public Counter create(int start) throws CreateException, RemoteException {
        BeanO b = createBeanO();
        ((CounterBean) b.getEnterpriseBean()).ejbCreate(start);
        return (Counter) postCreate(b, null);
    }
}
