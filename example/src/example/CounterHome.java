/*
 * Home of the counter: create starts a counter at the given value.
 */
package example;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CounterHome extends EJBHome {
    Counter create(int start) throws CreateException, RemoteException;
}
