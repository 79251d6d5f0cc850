/*
 * Remote interface of the stateful counter: add n and return the new total.
 */
package example;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface Counter extends EJBObject {
    int add(int n) throws RemoteException;
}
