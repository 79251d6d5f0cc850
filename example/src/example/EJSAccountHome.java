/*
 * Container-side home for the bean-managed account. create and both finders take a BeanO from the
 * container and call the bean's ejb methods on it. The finders then turn the keys they get into
 * remote objects.
 */
package example;

import com.ibm.ejs.container.BeanManagedBeanO;
import com.ibm.ejs.container.BeanO;
import com.ibm.ejs.container.EJSHome;
import com.ibm.ejs.persistence.EnumeratorFactory;

import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public class EJSAccountHome extends EJSHome {
    public Account create(String id, int balance) throws CreateException, RemoteException {
        BeanO b = createBeanO();
        AccountBean bean = (AccountBean) b.getEnterpriseBean();
        // ejbCreate inserts the row and returns the key, which postCreate needs before
        // ejbPostCreate can run.
        Account result = (Account) postCreate(b, bean.ejbCreate(id, balance));
        bean.ejbPostCreate(id, balance);
        return result;
    }

    public Account findByPrimaryKey(String id) throws FinderException, RemoteException {
        BeanManagedBeanO b = (BeanManagedBeanO) createBeanO();
        String key;
        try {
            b.preFind();
            key = ((AccountBean) b.getEnterpriseBean()).ejbFindByPrimaryKey(id);
        } finally {
            b.postFind();
            releaseBeanO(b);
        }
        return (Account) activateBean(key);
    }

    public Enumeration findByMinBalance(int min) throws FinderException, RemoteException {
        BeanManagedBeanO b = (BeanManagedBeanO) createBeanO();
        Enumeration keys;
        try {
            b.preFind();
            keys = ((AccountBean) b.getEnterpriseBean()).ejbFindByMinBalance(min).elements();
        } finally {
            b.postFind();
            releaseBeanO(b);
        }
        // The enumeration of the keys Vector goes to EnumeratorFactory together with the current
        // transaction, and its result is returned to the caller.
        return EnumeratorFactory.create(container.getCurrentTx(), this, keys);
    }
}
