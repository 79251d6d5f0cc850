/*
 * Home interface that creates a product from a key and quantity, or finds one by its key.
 */
package example;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface ProductHome extends EJBHome {
    Product create(String id, int qty) throws CreateException, RemoteException;
    Product findByPrimaryKey(String id) throws FinderException, RemoteException;
}
