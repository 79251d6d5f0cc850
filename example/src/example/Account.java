/*
 * Remote interface of the account entity: deposit an amount and read the balance.
 */
package example;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface Account extends EJBObject {
    void deposit(int amount) throws RemoteException;
    int getBalance() throws RemoteException;
}
