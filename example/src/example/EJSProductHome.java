/*
 * Container-side home for the container-managed product. create calls ejbCreate, then postCreate
 * with the id as key, then ejbPostCreate. findByPrimaryKey activates the bean by id.
 */
package example;

import com.ibm.ejs.container.BeanO;
import com.ibm.ejs.container.EJSHome;
import com.ibm.ejs.persistence.EJSPersistenceException;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public class EJSProductHome extends EJSHome {
    public Product create(String id, int qty) throws CreateException, RemoteException {
        BeanO b = createBeanO();
        ProductBean bean = (ProductBean) b.getEnterpriseBean();
        bean.ejbCreate(id, qty);
        Product result = (Product) postCreate(b, id);
        bean.ejbPostCreate(id, qty);
        return result;
    }

    public Product findByPrimaryKey(String id) throws FinderException, RemoteException {
        try {
            return (Product) activateBean(id);
        } catch (EJSPersistenceException ex) {
            // A FinderException wrapped in the persistence exception is rethrown as is, so the
            // client sees the declared exception. One example is the ObjectNotFoundException
            // thrown when a missing row is loaded.
            if (ex.detail instanceof FinderException)
                throw (FinderException) ex.detail;
            throw ex;
        }
    }
}
