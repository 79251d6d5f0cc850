/*
 * Remote interface through which clients read and set a product's quantity.
 */
package example;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface Product extends EJBObject {
    int getQty() throws RemoteException;
    void setQty(int qty) throws RemoteException;
}
